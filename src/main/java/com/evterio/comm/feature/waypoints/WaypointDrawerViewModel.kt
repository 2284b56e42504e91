/*
 * Backs the waypoint drawer with two lists: waypoints saved in a preferences-backed store, and
 * unsaved waypoints that arrived in the channel's chat. After each edit, the saved list is rebuilt
 * by re-running the current search. The incoming list is rebuilt whenever the message timeline
 * emits. Save and send outcomes appear as text in status, while a failed nav launch goes to the
 * global error bus.
 */
package com.evterio.comm.feature.waypoints

import android.content.Context
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.navigation.GlobalErrorBus
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.core.waypoints.CommsWaypoint
import com.evterio.comm.core.waypoints.SharedPreferencesWaypointPersistence
import com.evterio.comm.core.waypoints.WaypointChatCodec
import com.evterio.comm.core.waypoints.WaypointChatPayload
import com.evterio.comm.core.waypoints.WaypointNavRouter
import com.evterio.comm.core.waypoints.WaypointSaveResult
import com.evterio.comm.core.waypoints.WaypointStore
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.domain.repository.RemoteResult
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class WaypointDrawerViewModel @Inject constructor(
    saved: SavedStateHandle,
    @ApplicationContext context: Context,
    private val messages: MessageRepository,
    private val chatPreferences: ChatPreferencesStore,
) : ViewModel() {
    private val store = WaypointStore(SharedPreferencesWaypointPersistence(context))
    private val navRouter = WaypointNavRouter(context)
    /**
     * Read from the saved-state argument, URL-decoded and trimmed; a missing argument becomes
     * empty, which turns off both the incoming feed and sending.
     */
    val channelId: String = Uri.decode(saved.get<String>("channelId").orEmpty()).trim()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    /**
     * Starts with every stored waypoint; after that it holds the store's search result for the
     * current query.
     */
    private val _rows = MutableStateFlow(store.all())
    val rows: StateFlow<List<CommsWaypoint>> = _rows.asStateFlow()
    private val _received = MutableStateFlow<List<ReceivedWaypointRow>>(emptyList())
    val received: StateFlow<List<ReceivedWaypointRow>> = _received.asStateFlow()
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    /**
     * Checked once at construction, so it stays the same even if the nav app is installed or
     * removed while this view model is alive.
     */
    val navAvailable: Boolean = navRouter.isAvailable()

    init {
        if (channelId.isNotBlank()) {
            // collectLatest cancels an unfinished rebuild when a newer timeline arrives. The
            // already-saved check runs only when a timeline emits. distinctBy runs before the
            // sort, so for a waypoint received twice, the row kept is the first one in the
            // timeline's order.
            viewModelScope.launch {
                // Incoming waypoint messages that are not saved yet, one per waypoint, newest first.
                messages.messages(channelId).collectLatest { timeline ->
                    _received.value = timeline
                        .asSequence()
                        .filterNot { it.outgoing }
                        .mapNotNull { message ->
                            WaypointChatCodec.decode(message.body)?.let { payload ->
                                ReceivedWaypointRow(message.id, payload, message.timestamp)
                            }
                        }
                        .filter { store.get(it.payload.waypointId) == null }
                        .distinctBy { it.payload.waypointId }
                        .sortedByDescending { it.receivedAtEpochMs }
                        .toList()
                }
            }
        }
    }

    fun search(value: String) {
        _query.value = value
        _rows.value = store.search(value)
    }

    fun create(name: String, latitude: String, longitude: String, category: String, note: String) {
        val lat = latitude.toDoubleOrNull()
        val lng = longitude.toDoubleOrNull()
        // Both coordinates must parse and be in range: a latitude of "91" or a longitude of "abc"
        // sets the prompt and leaves the store untouched.
        if (name.isBlank() || lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
            _status.value = "Enter a name and valid latitude/longitude."
            return
        }
        // A blank category falls back to "Saved"; the list is refreshed only when the store
        // accepts the waypoint.
        val result = store.create(name, lat, lng, category = category.ifBlank { "Saved" }, note = note)
        when (result) {
            is WaypointSaveResult.Saved -> {
                _status.value = "Waypoint saved in Comms."
                refresh()
            }
            is WaypointSaveResult.Rejected -> _status.value = "Waypoint could not be saved."
        }
    }

    fun rename(id: String, name: String) {
        store.rename(id, name)
        refresh()
    }

    fun toggleFavorite(waypoint: CommsWaypoint) {
        // Flips the flag on the row that was passed in, not a fresh read from the store.
        store.setFavorite(waypoint.waypointId, !waypoint.favorite)
        refresh()
    }

    fun delete(id: String) {
        store.delete(id)
        refresh()
    }

    fun openInNav(waypoint: CommsWaypoint) {
        // open returns false on failure, and the error is sent to the app-wide bus rather than to
        // status.
        if (!navRouter.open(waypoint)) {
            GlobalErrorBus.show("AnonIncog Nav is not installed or could not open this waypoint.")
        }
    }

    fun send(waypoint: CommsWaypoint) {
        // With no channel there is nowhere to send, so it returns without setting any status.
        if (channelId.isBlank()) return
        viewModelScope.launch {
            // Sends the codec's encoding of the waypoint with the channel's stored default timer;
            // a retryable failure is shown as queued instead of failed.
            _status.value = when (
                val result = messages.send(
                    channelId,
                    WaypointChatCodec.encode(waypoint),
                    chatPreferences.read(channelId).defaultTimer,
                    null,
                )
            ) {
                is RemoteResult.Success -> "Waypoint sent."
                is RemoteResult.Failure ->
                    if (result.retryable) "Waypoint queued for secure retry." else "Waypoint could not be sent."
            }
        }
    }

    fun saveReceived(payload: WaypointChatPayload) {
        when (store.saveReceived(payload)) {
            is WaypointSaveResult.Saved -> {
                _status.value = "Received waypoint saved in Comms."
                // Removed here right away, because otherwise the incoming list is rebuilt only
                // when the timeline emits again.
                _received.value = _received.value.filterNot { it.payload.waypointId == payload.waypointId }
                refresh()
            }
            is WaypointSaveResult.Rejected -> _status.value = "Waypoint could not be saved."
        }
    }

    private fun refresh() {
        // Re-runs the current query, so a newly saved waypoint that does not match it stays
        // hidden.
        _rows.value = store.search(_query.value)
    }
}
