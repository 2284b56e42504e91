/*
 * Fetches the signed-in user's trip invites through a Supabase Postgres RPC and narrows them to
 * one chat peer, reading the current user id from auth state on each call.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.data.remote.SupabaseAuthManager
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RoamTripInvitesRepository @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
) {
    suspend fun forPeer(peerUserId: String): List<RoamTripInvite> {
        val remoteUserId = auth.state.value.remoteUserId.orEmpty()
        // Returns an empty list without a network call when no one is signed in, no peer is given,
        // or the peer is the user.
        if (remoteUserId.isBlank() || peerUserId.isBlank() || peerUserId == remoteUserId) return emptyList()

        // Keeps this peer's invites, one per trip (first wins), then the eight newest.
        return client.postgrest.rpc("list_my_roam_chat_invites_v1")
            .decodeList<RoamTripInvite>()
            .filter { it.peerUserId == peerUserId && (it.senderUserId == remoteUserId || it.recipientUserId == remoteUserId) }
            .distinctBy { it.tripId }
            .sortedByDescending { it.lastSentAt }
            .take(8)
    }
}
