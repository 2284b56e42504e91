/*
 * Exposes per-source cross-app alert modes and a critical override flag for a settings screen,
 * reading and writing them through a policy store backed by shared preferences. Reads are plain
 * calls, not flows, so each setter bumps a revision counter that the UI can collect as a signal to
 * re-query.
 */
package com.evterio.comm.feature.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import com.evterio.comm.core.crossapp.CrossAppAlertMode
import com.evterio.comm.core.crossapp.CrossAppAlertPolicyStore
import com.evterio.comm.core.crossapp.SharedPreferencesCrossAppAlertPolicyPersistence
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CrossAppAlertsSettingsViewModel @Inject constructor(
    @ApplicationContext context: Context
) : ViewModel() {
    private val store = CrossAppAlertPolicyStore(
        persistence = SharedPreferencesCrossAppAlertPolicyPersistence(context)
    )
    /**
     * Starts at 0 and goes up by one on every setMode or setCriticalOverride call, whether or not
     * the stored value changed.
     */
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    val sources: List<String>
        get() = store.supportedSources

    fun mode(source: String): CrossAppAlertMode = store.mode(source)

    fun setMode(source: String, mode: CrossAppAlertMode) {
        store.setMode(source, mode)
        _revision.value += 1L
    }

    fun criticalOverride(): Boolean = store.criticalOverrideEnabled()

    fun setCriticalOverride(enabled: Boolean) {
        store.setCriticalOverride(enabled)
        _revision.value += 1L
    }
}
