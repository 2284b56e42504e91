package com.evterio.comm.feature.chat

/**
 * Declaration order Plain, Morse, Mirror is the swipe sequence; renaming an entry changes what
 * fromName accepts.
 */
enum class ChatDisplayMode {
    Plain,
    Morse,
    Mirror;

    /** Swipe LEFT advances to the next mode, capping at Mirror. */
    fun onSwipeLeft(): ChatDisplayMode =
        when (this) {
            Plain -> Morse
            Morse -> Mirror
            Mirror -> Mirror
        }

    /** Swipe RIGHT moves back toward Plain, staying at Plain. */
    fun onSwipeRight(): ChatDisplayMode =
        when (this) {
            Plain -> Plain
            Morse -> Plain
            Mirror -> Morse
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
