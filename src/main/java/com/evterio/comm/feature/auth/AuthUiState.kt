package com.evterio.comm.feature.auth

import com.evterio.comm.domain.model.LockMethod

/**
 * Auth screen state: the entered-digits buffer plus the
 * recovery-dialog sub-state, kept in one class.
 */
data class AuthUiState(
    val digits: String = "",
    val errors: Int = 0,
    val secretChatsHidden: Boolean = false,
    val unlocked: Boolean = false,
    val submitting: Boolean = false,
    val recoverySubmitting: Boolean = false,
    val recoveryError: String? = null,
    /**
     * Set from the second failed attempt on, when the recovery paths are offered.
     */
    val showRecovery: Boolean = false,
    /**
     * The user's configured lock method.
     */
    val lockMethod: LockMethod = LockMethod.Pin,
    /**
     * Whether the keypad positions should be shuffled.
     */
    val scrambleKeypad: Boolean = true,
)
