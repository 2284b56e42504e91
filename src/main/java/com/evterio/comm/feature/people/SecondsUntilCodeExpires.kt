package com.evterio.comm.feature.people

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.ShortPairingCode

/**
 * Seconds left before [code] expires as of [nowMillis], as reported by
 * [PairingCodePolicy]. Returns 0 when there is no code.
 */

internal fun secondsUntilCodeExpires(code: ShortPairingCode?, nowMillis: Long): Long =
        code?.let { PairingCodePolicy.secondsRemaining(it.expiresAt, nowMillis) } ?: 0L
