/*
 * Supplies the ICE servers and relay setting for a call.
 */
package com.evterio.comm.calls.media

interface CallIceConfigurationProvider {
    suspend fun currentPolicy(): CallIcePolicy
}
