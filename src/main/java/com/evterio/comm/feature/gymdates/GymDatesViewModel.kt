/*
 * Lists, answers, cancels and creates gym invitations through Supabase Postgrest RPC calls, and
 * exposes the results as state flows for the UI. Each mutating call checks and sets the shared
 * busy flag, writes a user-facing message into notice, and reloads the list through refresh.
 * Creating an invitation for a chosen contact also opens a direct channel and sends a chat message
 * describing it. Trusted contacts come from PeopleRepository and keep being shared for five
 * seconds after the last subscriber leaves.
 */
package com.evterio.comm.feature.gymdates

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.RemoteResult

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

@HiltViewModel
class GymDatesViewModel @Inject constructor(
    private val client: SupabaseClient,
    people: PeopleRepository,
    private val channels: ChannelRepository,
    private val messages: MessageRepository,
    private val identity: LocalIdentityManager,
) : ViewModel() {
    val contacts = people.trustedContacts().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val dates = MutableStateFlow<List<GymDate>>(emptyList())
    val busy = MutableStateFlow(false)
    val notice = MutableStateFlow<String?>(null)
    /**
     * Holds the share_url returned by the latest successful create; each create resets it to null
     * before calling the server.
     */
    val shareUrl = MutableStateFlow<String?>(null)

    /**
     * Loads the list once when the ViewModel is built; later reloads follow each successful
     * mutation or an explicit refresh call.
     */
    init { refresh() }

    /**
     * Runs in its own coroutine, so callers do not wait for the reload; on failure dates keeps its
     * previous list.
     */
    fun refresh() = viewModelScope.launch {
        runCatching { dates.value = client.postgrest.rpc("list_gym_dates_v1").decodeList<GymDate>() }
            .onFailure { notice.value = "Gym invitations could not be loaded. Please retry." }
    }

    fun respond(date: GymDate, accept: Boolean) = viewModelScope.launch {
        // Drops the call while another mutation is running; busy is cleared after runCatching
        // ends, whether it succeeded or failed.
        if (busy.value) return@launch
        busy.value = true
        runCatching {
            client.postgrest.rpc(
                function = "respond_gym_date_v1",
                parameters = buildJsonObject {
                    put("p_date_id", date.id)
                    put("p_accept", accept)
                },
            )
            notice.value = if (accept) "Invitation accepted" else "Invitation declined"
            // Because refresh launches separately, busy goes back to false before the reload
            // finishes.
            refresh()
        }.onFailure { notice.value = "Could not respond. Refresh and retry." }
        busy.value = false
    }

    fun cancel(date: GymDate) = viewModelScope.launch {
        if (busy.value) return@launch
        busy.value = true
        runCatching {
            client.postgrest.rpc(
                function = "cancel_gym_date_v1",
                parameters = buildJsonObject { put("p_date_id", date.id) },
            )
            notice.value = "Invitation cancelled"
            refresh()
        }.onFailure { notice.value = "Could not cancel. Please retry." }
        busy.value = false
    }

    fun create(
        title: String,
        place: String,
        scheduledAt: String?,
        contact: InRangeContact?,
        done: () -> Unit,
    ) = viewModelScope.launch {
        if (busy.value) return@launch
        busy.value = true
        // Clears the notice and link from an earlier create so stale values are not shown while
        // this one runs.
        notice.value = null
        shareUrl.value = null
        runCatching {
            val result = client.postgrest.rpc(
                function = "create_gym_date_v1",
                parameters = buildJsonObject {
                    put("p_title", title.trim())
                    put("p_place", place.trim())
                    // With no time chosen, the parameter is sent as an explicit JSON null rather
                    // than left out.
                    put("p_scheduled_at", scheduledAt?.let { JsonPrimitive(it) } ?: JsonNull)
                    // Holds at most one id, and is empty when there is no contact or the contact
                    // has no remoteUserId.
                    putJsonArray("p_recipients") {
                        contact?.remoteUserId?.let { add(JsonPrimitive(it)) }
                    }
                },
            ).decodeAs<JsonObject>()
            // Stays null if the response has no share_url field.
            shareUrl.value = result["share_url"]?.jsonPrimitive?.content
            notice.value = if (contact == null) {
                "Invitation created. Share the link with your gym partner."
            } else {
                "Gym invitation delivered"
            }
            if (contact != null) {
                // A failed chat message only changes the notice; the invitation itself stays created.
                runCatching {
                    // A null channel id is turned into an exception so the inner onFailure treats
                    // it like a failed send.
                    val channelId = channels.createDirect(
                        ContactIdentity.primary(contact),
                        identity.getOrCreate().userId,
                        contact.id,
                    ) ?: error("CHAT_SEND_FAILED")
                    // The title is trimmed but the place is not; for title " Legs ", place "Gym A"
                    // and no time, the first two lines are "Gym date: Legs" and "Open date · Gym
                    // A".
                    val text = "Gym date: ${title.trim()}\n${scheduledAt?.let(::gymDateTime) ?: "Open date"}${if (place.isBlank()) "" else " · $place"}\nhttps://comms.example/comms/?tab=chats&gymDate=${result["id"]?.jsonPrimitive?.content}"
                    if (messages.send(channelId, text, DestructTimer.Off) is RemoteResult.Failure) {
                        error("CHAT_SEND_FAILED")
                    }
                }.onFailure {
                    notice.value = "Invitation delivered. The chat message could not be sent; your partner can still accept it in Gym dates."
                }
            }
            refresh()
            // Runs only after the create RPC succeeded, even if the chat message failed; it is
            // skipped when the outer runCatching catches an error.
            done()
        }.onFailure { notice.value = "Could not create the invitation. A scheduled date needs a future time and place; choose a trusted contact or share link." }
        busy.value = false
    }
}
