/*
 * Defines a suspend-based media engine contract: setup from a session config, offer and answer
 * exchanged as strings, remote candidates, muting and closing, with outputs reported as a Flow of
 * events.
 */
package com.evterio.comm.calls.api

import kotlinx.coroutines.flow.Flow

interface MediaEngine {
    val events: Flow<MediaEvent>

    suspend fun prepare(config: MediaSessionConfig)
    suspend fun createOffer(): String
    suspend fun acceptOfferAndCreateAnswer(offerSdp: String): String
    suspend fun applyAnswer(answerSdp: String)
    suspend fun addRemoteIceCandidate(sdpMid: String?, sdpMLineIndex: Int, candidate: String)
    suspend fun setMuted(muted: Boolean)
    /**
     * The result is nullable, so callers must handle a null return.
     */
    suspend fun restartIce(): String?
    suspend fun close()
}
