/*
 * Exposes call-screen state to the Compose UI: trusted contacts shared from the people repository,
 * plus history, signaling status and the relay-only flag passed straight through from the history
 * repository and runtime. Construction launches a history refresh at once. The UI reads the flows
 * and the refreshing flag, and calls back in to refresh, open the calls view, change relay-only
 * mode or begin a call activity.
 */
package com.evterio.comm.feature.call

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.calls.signaling.CallsV2SignalingStatus
import com.evterio.comm.core.callhistory.CallHistoryItem
import com.evterio.comm.core.callhistory.CallHistoryRepository
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.feature.call.integration.CallsOnDemandSupport
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CallsV2ViewModel @Inject constructor(
    people: PeopleRepository,
    private val history: CallHistoryRepository,
    private val runtime: CallsV2Runtime,
    private val externalActivityGuard: ExternalActivityGuard,
    private val callsOnDemandSupport: CallsOnDemandSupport,
) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps collecting for five seconds after the last subscriber leaves,
     * and the value is an empty list until the first emission.
     */
    val contacts: StateFlow<List<InRangeContact>> = people.trustedContacts().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val historyEvents: StateFlow<List<CallHistoryItem>> = history.events
    val signalingStatus: StateFlow<CallsV2SignalingStatus> = runtime.signalingStatus
    val relayOnly: StateFlow<Boolean> = runtime.relayOnly
    val refreshing: MutableState<Boolean> = mutableStateOf(false)
    init { refresh() }
    /**
     * The refresh completes before missed incoming calls are marked seen, because both run in
     * order inside one coroutine.
     */
    fun openCalls(): Job = viewModelScope.launch { history.refresh(); history.markIncomingMissedSeen() }
    /**
     * The finally block clears the flag even if refresh throws or the job is cancelled.
     */
    fun refresh(): Job = viewModelScope.launch { refreshing.value = true; try { history.refresh() } finally { refreshing.value = false } }
    fun setRelayOnly(value: Boolean) = runtime.setRelayOnly(value)
    /**
     * Matches against the current contacts snapshot, so before contacts first emit this falls back
     * to peerName, then to the fixed label when peerName is blank.
     */
    fun displayName(event: CallHistoryItem): String = contacts.value.firstOrNull { ContactIdentity.matches(it, event.peerUserId) }?.let { ContactIdentity.primary(it) } ?: event.peerName.ifBlank { "AnonIncog contact" }
    /**
     * On-demand support is started before the guard window opens.
     */
    fun beginCallActivity() {
        callsOnDemandSupport.start()
        // 30 minutes
        externalActivityGuard.begin(1_800_000L)
    }
}
