/*
 * Treats a device as an eligible recipient only when it is Trusted.
 */
package com.evterio.comm.domain.policy

import com.evterio.comm.domain.model.TrustStatus

object DeviceRecipientPolicy {
    fun eligible(status: TrustStatus): Boolean = status == TrustStatus.Trusted
}
