/*
 * Holds the new-lock screen state: the chosen method, first pattern drawing, busy and completion
 * flags, and error.
 */
package com.evterio.comm.feature.auth

import com.evterio.comm.domain.model.LockMethod

data class NewLockUiState(
    val method: LockMethod = LockMethod.Pin,
    val firstPattern: String? = null,
    val busy: Boolean = false,
    val complete: Boolean = false,
    val error: String? = null,
)
