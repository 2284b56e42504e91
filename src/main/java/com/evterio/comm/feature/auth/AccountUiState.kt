/*
 * Immutable status holder whose defaults mean not busy, no messages and no recovery.
 */
package com.evterio.comm.feature.auth

data class AccountUiState(
    val busy: Boolean = false,
    val error: String? = null,
    val success: String? = null,
    val recoveryAvailable: Boolean = false,
)
