/*
 * Reports readiness when the policy finds no blocking reason, which is the same test that
 * readyPairingCheck uses.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.BackendStatus

fun repairPairingReadinessCheck(item: BackendStatus): Boolean = PairingCodePolicy.blockingReason(item) == null
