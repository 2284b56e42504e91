/*
 * Backs the emergency screen with two separate sources: a local check-in history read from the
 * repository, and a shared community SOS state kept in sync through Supabase Postgrest RPC calls.
 * Every SOS action calls its RPC and then refreshShared, which rebuilds the whole shared state
 * from the server. Failures leave the previous state in place and only set an error message.
 */
package com.evterio.comm.feature.emergency

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.domain.model.EmergencyCheckIn
import com.evterio.comm.domain.repository.EmergencyRepository
import com.evterio.comm.domain.usecase.EmergencyCheckInUseCase
import com.evterio.comm.feature.chat.currentLocation
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import javax.inject.Inject

class EmergencyViewModel @Inject constructor(
    repo: EmergencyRepository,
    private val checkIn: EmergencyCheckInUseCase,
    private val client: SupabaseClient,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    // Local check-in history; WhileSubscribed keeps the upstream alive for 5s after the last collector.
    val history: StateFlow<List<EmergencyCheckIn>> =
        repo.checkIns().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The only writable copy of the shared SOS state. Each action either replaces it through
     * refreshShared or copies it to change flags and the error message.
     */
    private val _shared = MutableStateFlow(SharedSosUiState())
    val shared: StateFlow<SharedSosUiState> = _shared.asStateFlow()

    init {
        // Loads the shared SOS state once when the view model is created, before any UI collects
        // it.
        refreshShared()
    }

    /** Records a local check-in through the use case. */
    fun submit(category: String) = viewModelScope.launch { checkIn(category = category, detail = "AnonIncog check-in") }

    fun refreshShared() = viewModelScope.launch {
        runCatching {
            val state = client.postgrest.rpc("get_community_sos_state")
                .decodeList<SharedSosStateRow>().firstOrNull() ?: SharedSosStateRow()
            // Nearby events are fetched only while reception is enabled, so turning reception off
            // empties the list on the next refresh.
            val events = if (!state.receiveEnabled) emptyList() else client.postgrest.rpc("list_nearby_community_sos")
                .decodeList<SharedSosEventRow>()
            // A successful refresh replaces everything, which clears the loading flag, the sending
            // flag and any earlier error.
            _shared.value = SharedSosUiState(
                isLoading = false,
                isSending = false,
                receiveEnabled = state.receiveEnabled,
                activeEventId = state.activeEventId,
                events = events,
                errorMessage = null,
            )
        }.onFailure {
            // On failure the previous events and activeEventId are kept.
            _shared.value = _shared.value.copy(isLoading = false, isSending = false, errorMessage = "SOS sync unavailable")
        }
    }

    fun setReceive(enabled: Boolean) = viewModelScope.launch {
        // refreshShared starts its own coroutine, so isSending stays true until that refresh
        // finishes. Errors during the refresh are handled there, not by this onFailure.
        _shared.value = _shared.value.copy(isSending = true)
        runCatching {
            client.postgrest.rpc("set_community_sos_receive", buildJsonObject { put("p_enabled", enabled) })
            refreshShared()
        }.onFailure {
            _shared.value = _shared.value.copy(isSending = false, errorMessage = "Could not update SOS reception")
        }
    }

    fun sendShared(category: String, message: String, helpNeeded: String = message) = viewModelScope.launch {
        _shared.value = _shared.value.copy(isSending = true, errorMessage = null)
        // Without a location fix no RPC is sent, and the sending flag is cleared right away.
        val location = currentLocation(context) ?: run {
            _shared.value = _shared.value.copy(isSending = false, errorMessage = "Current location unavailable")
            return@launch
        }
        runCatching {
            client.postgrest.rpc("send_community_sos", buildJsonObject {
                // The people count is always 1, and helpNeeded defaults to the message text.
                put("p_category", category); put("p_message", message); put("p_people_count", 1)
                put("p_help_needed", helpNeeded); put("p_latitude", location.latitude)
                put("p_longitude", location.longitude); put("p_accuracy_m", location.accuracy.toDouble())
                // The broadcast radius is fixed at 5,000 metres.
                put("p_radius_m", 5_000)
            })
            refreshShared()
        }.onFailure {
            _shared.value = _shared.value.copy(isSending = false, errorMessage = "SOS could not be sent")
        }
    }

    fun endShared() = viewModelScope.launch {
        // Ending requires a known active event; if there is none, this returns silently without
        // touching the state.
        val eventId = _shared.value.activeEventId ?: return@launch
        runCatching {
            client.postgrest.rpc("end_community_sos", buildJsonObject { put("p_event_id", eventId) })
            refreshShared()
        }.onFailure {
            // This path never sets isSending, so only the error text changes.
            _shared.value = _shared.value.copy(errorMessage = "SOS could not be ended")
        }
    }

    fun acknowledge(eventId: String) = viewModelScope.launch {
        runCatching {
            client.postgrest.rpc("acknowledge_community_sos", buildJsonObject {
                // The response sent is always "ACK"; the event id comes from the caller.
                put("p_event_id", eventId); put("p_response", "ACK")
            })
            refreshShared()
        }.onFailure {
            _shared.value = _shared.value.copy(errorMessage = "SOS could not be acknowledged")
        }
    }
}
