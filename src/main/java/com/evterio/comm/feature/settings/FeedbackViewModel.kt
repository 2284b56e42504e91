/*
 * Sends user feedback to a Supabase RPC and reports progress through one state flow. send rejects
 * overlapping or blank submissions, then builds an app and device payload, optionally adding
 * backend status and recent sanitized diagnostic events, and calls the RPC in the view model's
 * scope. clearStatus dismisses the result afterwards.
 */
package com.evterio.comm.feature.settings

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.put

@HiltViewModel
class FeedbackViewModel @Inject constructor(
    private val supabase: SupabaseClient,
    private val diagnostics: SafeDiagnostics,
    remote: RemoteMessagingRepository
) : ViewModel() {
    /**
     * Reads as a default BackendStatus until the upstream emits; upstream is collected for the
     * life of the view model.
     */
    private val backend = remote.status.stateIn(viewModelScope, SharingStarted.Eagerly, BackendStatus())
    private val _state = MutableStateFlow(FeedbackUiState())
    val state: StateFlow<FeedbackUiState> = _state.asStateFlow()

    fun send(type: String, message: String, includeDiagnostics: Boolean) {
        // A second call while one is in flight, or a blank or whitespace-only message, is ignored
        // and leaves the state unchanged.
        if (_state.value.submitting || message.isBlank()) return
        // Replaces the whole state, so any earlier sent flag or message is dropped when a new send
        // starts.
        _state.value = FeedbackUiState(submitting = true)
        viewModelScope.launch {
            val payload = buildJsonObject {
                put("app", "AnonIncog Comms")
                put("version", "0.9.53")
                put("version_code", 195)
                put("android_version", Build.VERSION.RELEASE.take(40))
                put("android_sdk", Build.VERSION.SDK_INT)
                put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".take(120))
                put("timestamp", Instant.now().toString())
                if (includeDiagnostics) {
                    // Reads the eagerly collected snapshot, which is still the default
                    // BackendStatus if the repository has not emitted yet.
                    put("backend_connected", backend.value.authenticated)
                    put("realtime", backend.value.realtimeState.name)
                    put("device_registered", backend.value.deviceRegistered)
                    // Keeps at most the last 20 entries, each cut to 500 characters; with 30
                    // entries, entries 11 through 30 are sent.
                    putJsonArray("sanitized_events") { diagnostics.entries.value.takeLast(20).forEach { add(JsonPrimitive(it.take(500))) } }
                }
            }
            // Any failure in the call or in decoding the result as a String ends in the failure
            // state; the decoded string itself is not used.
            runCatching {
                supabase.postgrest.rpc(
                    function = "submit_anonincog_nav_feedback",
                    parameters = buildJsonObject {
                        put("p_category", type)
                        // Trims before truncating, so surrounding whitespace does not count toward
                        // the 4,000-character limit.
                        put("p_message", message.trim().take(4_000))
                        put("p_diagnostics", payload)
                        putJsonArray("p_screenshot_paths") { }
                        put("p_app_version", "Comms 0.9.53")
                        put("p_app_version_code", 195)
                        put("p_device_summary", "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}".take(300))
                    }
                ).decodeAs<String>()
            }.onSuccess {
                _state.value = FeedbackUiState(sent = true, message = "Feedback sent")
            }.onFailure {
                _state.value = FeedbackUiState(message = "Feedback could not be sent. Check your connection and try again.")
            }
        }
    }

    /**
     * Leaves submitting as it is, so calling this during a send does not allow a new submission to
     * start.
     */
    fun clearStatus() { _state.update { it.copy(sent = false, message = null) } }
}
