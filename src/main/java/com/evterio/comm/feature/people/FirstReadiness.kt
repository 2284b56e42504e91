package com.evterio.comm.feature.people

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.BackendStatus

/**
 * True when [PairingCodePolicy] reports no reason blocking pairing for [status].
 */
internal fun isFirstReady(status: BackendStatus): Boolean =
    PairingCodePolicy.blockingReason(status) == null
