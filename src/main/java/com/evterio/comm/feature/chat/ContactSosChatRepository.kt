/*
 * Reads the caller's contact SOS chat alerts from one Supabase RPC and narrows them on the client.
 */
package com.evterio.comm.feature.chat

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ContactSosChatRepository @Inject constructor(private val client: SupabaseClient) {
    suspend fun forEvent(id: String): ContactSosChatAlert? = client.postgrest.rpc("list_my_comms_contact_sos_chat_v1").decodeList<ContactSosChatAlert>().firstOrNull { it.eventId == id }
    /**
     * Each call fetches the full list again; one peer's alerts keep the first row per event and
     * come back oldest first.
     */
    suspend fun forPeer(peer: String): List<ContactSosChatAlert> = client.postgrest.rpc("list_my_comms_contact_sos_chat_v1").decodeList<ContactSosChatAlert>().filter { it.peerUserId == peer }.distinctBy { it.eventId }.sortedBy { it.createdAt }
}
