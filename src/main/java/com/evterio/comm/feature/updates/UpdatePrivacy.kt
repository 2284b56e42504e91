package com.evterio.comm.feature.updates

/** Audience options for an update. */
internal enum class UpdatePrivacy(val wire: String, val label: String) {
    /**
     * The wire strings are identical to StoryPrivacy's, so values map one-to-one between them.
     */
    Contacts("contacts", "My contacts"),
    Selected("selected", "Selected contacts"),
    Exclude("exclude", "My contacts except…"),
}
