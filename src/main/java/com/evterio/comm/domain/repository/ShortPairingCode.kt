/*
 * Pairs a code string with the Long time at which it expires.
 */
package com.evterio.comm.domain.repository

data class ShortPairingCode(
    val code: String,
    val expiresAt: Long
)
