package com.evterio.comm.feature.chat

/**
 * Declaration order Plain, Morse, Mirror is the swipe sequence; NumericSequence, Hex and Binary
 * are not on it and are reached only by name. Renaming an entry changes what fromName accepts.
 */
enum class ChatDisplayMode {
    Plain,
    Morse,
    Mirror,
    NumericSequence,
    Hex,
    Binary;

    /** Swipe LEFT advances to the next mode, capping at Mirror; the named-only modes stay. */
    fun onSwipeLeft(): ChatDisplayMode =
        when (this) {
            Plain -> Morse
            Morse -> Mirror
            Mirror -> Mirror
            NumericSequence, Hex, Binary -> this
        }

    /** Swipe RIGHT moves back toward Plain, staying at Plain; the named-only modes go to Plain. */
    fun onSwipeRight(): ChatDisplayMode =
        when (this) {
            Plain -> Plain
            Morse -> Plain
            Mirror -> Morse
            NumericSequence, Hex, Binary -> Plain
        }


    /**
     * Name matching is case-sensitive.
     */
    companion object {
        /** Returns the mode with the given name, defaulting to Plain for unknown values. */
        fun fromName(value: String): ChatDisplayMode =
            entries.firstOrNull { it.name == value } ?: Plain
    }
}
