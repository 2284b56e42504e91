/*
 * Loads the pending history-link requests from the remote when it is created and publishes them,
 * with loading, error and progress fields, through one UI state flow. Approving or declining a
 * request first sets workingRequestId, which blocks any further action until the remote call
 * returns. A successful action sets a notice and then calls refresh, so the list reloads while the
 * notice stays on screen.
 */
package com.evterio.comm.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.data.remote.HistoryLinkRemote
import com.evterio.comm.domain.repository.RemoteResult
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HistoryLinkViewModel @Inject constructor(
    private val remote: HistoryLinkRemote,
) : ViewModel() {
    /**
     * Only this class writes the state; screens read the read-only view below.
     */
    private val _state = MutableStateFlow(HistoryLinkUiState())
    val state: StateFlow<HistoryLinkUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    /**
     * Sets loading and clears error before the call, so the screen never shows a stale error while
     * loading. A failure keeps the previous requests, and a blank message is replaced by the
     * default text. Notice is never touched, so a notice from approve or decline survives this
     * reload.
     */
    fun refresh() = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null)
        when (val result = remote.pending()) {
            is RemoteResult.Success -> _state.value = _state.value.copy(
                loading = false,
                requests = result.value,
            )
            is RemoteResult.Failure -> _state.value = _state.value.copy(
                loading = false,
                error = result.message.ifBlank { "Could not load history-link requests" },
            )
        }
    }

    fun approveAndRestore(requestId: String) = viewModelScope.launch {
        // Only one request is handled at a time.
        if (_state.value.workingRequestId != null) return@launch
        // Setting workingRequestId before the suspending call makes any later approve or decline
        // return early until this one finishes, whatever its result.
        _state.value = _state.value.copy(workingRequestId = requestId, notice = "Restoring encrypted history…", error = null)
        when (val result = remote.approveAndRestore(requestId)) {
            is RemoteResult.Success -> {
                // Keys the remote rewrapped are reported as restored.
                val restored = result.value.rewrappedCount
                val unavailable = result.value.unavailableCount
                _state.value = _state.value.copy(
                    workingRequestId = null,
                    notice = buildString {
                        // For example, 3 restored and 2 unavailable gives "History restore
                        // complete · 3 keys restored · 2 unavailable on this phone". With 0
                        // unavailable, the second part is left out.
                        append("History restore complete · ")
                        append(restored)
                        append(" keys restored")
                        if (unavailable > 0) {
                            append(" · ")
                            append(unavailable)
                            append(" unavailable on this phone")
                        }
                    },
                )
                // Reloads the pending list after a successful action. The notice built above is
                // kept because refresh only changes loading, error and requests.
                refresh()
            }
            is RemoteResult.Failure -> _state.value = _state.value.copy(
                workingRequestId = null,
                notice = null,
                error = result.message.ifBlank { "History restore failed" },
            )
        }
    }

    fun decline(requestId: String) = viewModelScope.launch {
        // Only one request is handled at a time.
        if (_state.value.workingRequestId != null) return@launch
        // The notice is cleared here, so a failed decline shows only the error.
        _state.value = _state.value.copy(workingRequestId = requestId, notice = null, error = null)
        when (val result = remote.decline(requestId)) {
            is RemoteResult.Success -> {
                _state.value = _state.value.copy(workingRequestId = null, notice = "History link declined.")
                refresh()
            }
            is RemoteResult.Failure -> _state.value = _state.value.copy(
                workingRequestId = null,
                error = result.message.ifBlank { "Could not decline request" },
            )
        }
    }
}
