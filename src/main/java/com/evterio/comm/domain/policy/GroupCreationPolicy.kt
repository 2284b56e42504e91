/*
 * Validates a new group's name and member selection, and blocks submission while a request is
 * running.
 */
package com.evterio.comm.domain.policy

object GroupCreationPolicy {
    fun validationError(name: String, selectedCount: Int): String? {
        val trimmed = name.trim()
        // Length is counted after trimming, so " A " fails with 1 character.
        if (trimmed.length !in 2..60) return "Group name must be 2–60 characters"
        if (selectedCount < 1) return "Select at least one trusted contact"
        return null
    }

    fun canSubmit(name: String, selectedCount: Int, running: Boolean): Boolean =
        !running && validationError(name, selectedCount) == null
}
