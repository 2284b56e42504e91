/*
 * Supplies the local call identity through a suspending call.
 */
package com.evterio.comm.calls.integration

import com.evterio.comm.calls.api.LocalCallIdentity

interface CallIdentityProvider {
    suspend fun currentIdentity(): LocalCallIdentity
}
