/*
 * Gives the whole seconds left before a short pairing code expires, as the policy computes them; a
 * null code gives 0.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.ShortPairingCode

fun codeExpiresInSeconds(
    item: ShortPairingCode?,
    nowMs: Long,
): Long = item?.let { PairingCodePolicy.secondsRemaining(it.expiresAt, nowMs) } ?: 0L
