/*
 * Lists story audiences, each pairing a wire string with a user-facing label.
 */
package com.evterio.comm.feature.updates

/** Audience options for a story. */
internal enum class StoryPrivacy(val wire: String, val label: String) {
    Contacts("contacts", "My contacts"),
    Selected("selected", "Selected contacts"),
    Exclude("exclude", "My contacts except…"),
}
