/*
 * Lets the user share their location in one chat channel, either as a single snapshot sent as a
 * message or as a timed live share run by a foreground service. Live sharing is only offered to
 * premium users. Premium status comes from an entitlements RPC called at startup. All UI state
 * lives in one MutableStateFlow, replaced by copy on each change. The live-share end time is saved
 * per channel in LiveLocationShareStore. A once-a-second loop keeps the state in line with the
 * store and clears the end time once it has passed.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.domain.repository.RemoteResult
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class ChatLocationShareViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val messages: MessageRepository,
    private val auth: SupabaseAuthManager,
    private val client: SupabaseClient,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    /**
     * A missing argument becomes an empty string. shareCurrent and startLive then return without
     * doing anything.
     */
    val channelId: String = savedStateHandle.get<String>("channelId").orEmpty().let(Uri::decode).trim()
    private val store = LiveLocationShareStore(context)
    /**
     * The initial state is read from the store, so reopening the screen still shows a live share
     * that is running.
     */
    private val _state = MutableStateFlow(ChatLocationShareState(liveUntilEpochMs = store.endAt(channelId)))
    val state: StateFlow<ChatLocationShareState> = _state.asStateFlow()

    init {
        refreshEntitlement()
        // Once a second, mirror the stored live-share end time and clear it after it has passed.
        viewModelScope.launch {
            while (isActive) {
                delay(1_000)
                val endAt = store.endAt(channelId)
                if (_state.value.liveUntilEpochMs != endAt) _state.value = _state.value.copy(liveUntilEpochMs = endAt)
                // Zero means there is no share, so the range starts at 1. For example, endAt 1000
                // with the clock at 2000 clears the share, while endAt 0 is left alone.
                if (endAt in 1..System.currentTimeMillis()) {
                    store.clear(channelId)
                    _state.value = _state.value.copy(liveUntilEpochMs = 0L)
                }
            }
        }
    }

    fun hasLocationPermission(): Boolean = hasLocationPermission(context)

    /**
     * If the user is not authenticated, the result is false and no RPC is made. Any thrown error
     * also gives false. In every case entitlementChecked becomes true.
     */
    fun refreshEntitlement() = viewModelScope.launch {
        runCatching {
            if (!auth.ensureAuthenticated(false)) return@runCatching false
            val rows = client.postgrest.rpc("my_app_entitlements_v1")
                .decodeList<LocationEntitlementRow>()
            // Only the row for "ir_comm" counts. A missing row or null tier becomes an empty
            // string, which is not premium. Lowercasing makes the tier match case-insensitive.
            val tier = rows.firstOrNull { it.appKey == "ir_comm" }?.tier.orEmpty().lowercase()
            tier in PREMIUM_TIERS
        }.onSuccess { premium -> _state.value = _state.value.copy(premium = premium, entitlementChecked = true) }
            .onFailure { _state.value = _state.value.copy(premium = false, entitlementChecked = true) }
    }

    fun shareCurrent(timer: DestructTimer) = viewModelScope.launch {
        // The working flag drops repeated taps while a send is in progress. Nothing suspends
        // before it is set further down.
        if (_state.value.working || channelId.isBlank()) return@launch
        if (!hasLocationPermission()) {
            _state.value = _state.value.copy(notice = "Location permission is required only when you choose to share.")
            return@launch
        }
        _state.value = _state.value.copy(working = true, notice = null)
        val location = currentLocation(context)
        if (location == null) {
            _state.value = _state.value.copy(working = false, notice = "Current location unavailable.")
            return@launch
        }
        val message = snapshotText(location)
        when (val result = messages.send(channelId, message, timer, null)) {
            is RemoteResult.Success -> {
                _state.value = _state.value.copy(working = false, notice = "Current location sent. Location access stopped.")
            }
            is RemoteResult.Failure -> {
                _state.value = _state.value.copy(
                    working = false,
                    notice = if (result.retryable) "Location queued for secure retry." else "Location could not be sent.",
                )
            }
        }
    }

    fun startLive(durationMinutes: Int, timer: DestructTimer) {
        // Returns silently, with no notice, when the user is not premium, lacks permission or has
        // no channel.
        if (!_state.value.premium || !hasLocationPermission() || channelId.isBlank()) return
        // The duration is clamped to 5–240 minutes. For example, 300 becomes 240, so the end is
        // now plus 14,400,000 ms.
        val end = System.currentTimeMillis() + durationMinutes.coerceIn(5, 240) * 60_000L
        // The store is written before the service starts, so the polling loop sees the same end
        // time.
        store.set(channelId, end)
        _state.value = _state.value.copy(
            liveUntilEpochMs = end,
            notice = "Live location active for ${durationMinutes.coerceIn(5, 240)} minutes.",
        )
        ContextCompat.startForegroundService(
            context,
            Intent(context, LiveLocationShareService::class.java)
                .setAction("com.evterio.comm.action.START_LIVE_LOCATION")
                .putExtra("channel_id", channelId)
                .putExtra("end_at", end)
                .putExtra("timer", timer.name),
        )
    }

    fun stopLive() {
        // The store is cleared first so the polling loop cannot bring back the old end time.
        store.clear(channelId)
        _state.value = _state.value.copy(notice = "Live location stopped.", liveUntilEpochMs = 0L)
        context.startService(Intent(context, LiveLocationShareService::class.java).setAction("com.evterio.comm.action.STOP_LIVE_LOCATION"))
    }

    companion object {
        /**
         * These names are compared against the lowercased tier.
         */
        private val PREMIUM_TIERS = setOf("premium", "tester", "tester_premium", "owner", "admin", "core_admin")
    }
}
