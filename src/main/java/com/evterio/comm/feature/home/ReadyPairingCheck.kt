/*
 * A status counts as ready for pairing only when the policy reports no blocking reason.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.BackendStatus

fun readyPairingCheck(item: BackendStatus): Boolean = PairingCodePolicy.blockingReason(item) == null
