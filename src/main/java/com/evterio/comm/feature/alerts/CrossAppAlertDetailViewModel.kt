/*
 * Backs a detail screen for one cross-app alert, chosen by the "eventId" saved-state argument.
 * refresh reloads every alert from the repository, keeps only the entry whose id matches, and
 * drops it when the policy store says it should not be displayed. Results and user-facing messages
 * are published through two StateFlows. acknowledge and openInSource act only on the currently
 * loaded event, send a recipient transition to the repository, and on success call refresh so the
 * screen shows the updated record.
 */
package com.evterio.comm.feature.alerts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.crossapp.CrossAppAlertPolicyStore
import com.evterio.comm.core.crossapp.CrossAppEvent
import com.evterio.comm.core.crossapp.CrossAppRecipientTransition
import com.evterio.comm.core.crossapp.NavCrossAppRouter
import com.evterio.comm.core.crossapp.NavOpenResult
import com.evterio.comm.core.crossapp.SharedPreferencesCrossAppAlertPolicyPersistence
import com.evterio.comm.core.crossapp.SupabaseCrossAppAlertsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class CrossAppAlertDetailViewModel @Inject constructor(
    saved: SavedStateHandle,
    supabase: SupabaseClient,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    /**
     * A missing argument falls back to an empty string before it is decoded and trimmed.
     */
    private val eventId: String =
        Uri.decode(saved.get<String>("eventId") ?: "").trim()
    private val repository = SupabaseCrossAppAlertsRepository(supabase)
    private val policies = CrossAppAlertPolicyStore(
        SharedPreferencesCrossAppAlertPolicyPersistence(context),
    )
    private val navRouter = NavCrossAppRouter(context)

    private val _event = MutableStateFlow<CrossAppEvent?>(null)
    val event: StateFlow<CrossAppEvent?> = _event.asStateFlow()
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    /**
     * Loading starts as soon as the ViewModel is created, with no call needed from the screen.
     */
    init { refresh() }

    fun refresh(): Job = viewModelScope.launch {
        repository.refresh().onSuccess { list ->
            val found = list.firstOrNull { it.eventId == eventId }
            // An id that is absent and an alert blocked by policy give the same result: any event
            // shown earlier is cleared and one shared message is set.
            if (found == null || !policies.decision(found).displayInAlerts) {
                _event.value = null
                _status.value = "This alert is unavailable or blocked by your policy."
            } else {
                _event.value = found
            }
        }.onFailure { _status.value = "Could not refresh this alert." }
    }

    fun acknowledge() {
        // Does nothing until refresh has loaded an event.
        val value = _event.value ?: return
        viewModelScope.launch {
            repository.transition(value, CrossAppRecipientTransition.ACKNOWLEDGED)
                .onSuccess {
                    _status.value = "Acknowledged."
                    // Reloads the alert so its state reflects the acknowledgement.
                    refresh()
                }
                .onFailure { _status.value = "Acknowledgement is still pending." }
        }
    }

    fun sourceAppInstalled(): Boolean {
        val value = _event.value ?: return false
        val target = sourcePackage(value) ?: return false
        // A non-null launch intent counts as installed. An unknown source key returns false before
        // the package manager is asked.
        return context.packageManager.getLaunchIntentForPackage(target) != null
    }

    fun openInSource() {
        val value = _event.value ?: return
        // Events from "nav" go through the router, and its result decides between marking the
        // event opened and showing a message.
        if (value.originalSourceApp == "nav") {
            when (val result = navRouter.open(value)) {
                NavOpenResult.Opened -> markOpened(value)
                is NavOpenResult.InvalidEvent -> _status.value = result.reason
                is NavOpenResult.NavUnavailable -> _status.value = result.message
            }
            return
        }
        // An unrecognised source key ends here without setting a status.
        val target = sourcePackage(value) ?: return
        val launch = context.packageManager.getLaunchIntentForPackage(target)
        if (launch == null) {
            _status.value = "Related app is not installed."
            return
        }
        // NEW_TASK is required because the launch goes through the application context, not an
        // Activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        launch.putExtra("cross_app_event_id", value.eventId)
        value.sourceEventRef?.let { launch.putExtra("source_event_ref", it) }
        // The OPENED transition is sent only when startActivity does not throw.
        runCatching { context.startActivity(launch) }
            .onSuccess { markOpened(value) }
            .onFailure { _status.value = "Related app could not open this alert." }
    }

    private fun markOpened(event: CrossAppEvent) {
        viewModelScope.launch {
            repository.transition(event, CrossAppRecipientTransition.OPENED)
                .onSuccess { refresh() }
                .onFailure { _status.value = "Source opened; confirmation is still pending." }
        }
    }

    // Maps the event's originating app key to the package that can open it.
    private fun sourcePackage(event: CrossAppEvent): String? = when (event.originalSourceApp) {
        "survival" -> "com.anonincog.survival"
        "nav" -> "com.evterio.vectornav"
        "evac" -> "com.anonincog.evac"
        else -> null
    }
}
