/*
 * Keeps an on/off home page flag for each account in private SharedPreferences and publishes it as
 * a StateFlow. A coroutine started in init follows the local identity. On each change it builds an
 * account key, reads the stored flag or falls back to a callsign default, then replaces the state.
 * setEnabled writes under the last key that coroutine set, so it does nothing before an identity
 * arrives.
 */
package com.evterio.comm.core.navigation

import android.content.Context
import android.content.SharedPreferences
import com.evterio.comm.core.security.LocalIdentityManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Singleton
class HomePagePreference @Inject constructor(
    @ApplicationContext context: Context,
    identityManager: LocalIdentityManager
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(HomePagePreferenceState())
    val state: StateFlow<HomePagePreferenceState> = _state.asStateFlow()

    /**
     * Written by the collector on the Default dispatcher and read by setEnabled from any caller
     * thread.
     */
    @Volatile
    private var currentScopedKey: String? = null

    init {
        scope.launch {
            identityManager.identity.collectLatest { identity ->
                if (identity == null) {
                    // With the key cleared, setEnabled stays inert while no identity is present.
                    currentScopedKey = null
                    _state.value = HomePagePreferenceState(ready = false, enabled = false)
                    return@collectLatest
                }

                // A blank or null remote callsign falls back to the local one, so a null remote
                // callsign and a local " Zulu " give "Zulu".
                val callsign = identity.remoteCallsign?.trim().orEmpty().ifBlank {
                    identity.callsign.trim()
                }
                // Preferences are scoped per account, falling back to the callsign.
                val stableId = identity.remoteUserId?.trim().orEmpty()
                    .ifBlank { callsign.lowercase(Locale.ROOT) }
                // For example, a blank remoteUserId with callsign "Zulu" gives
                // home_page_enabled:zulu.
                val scopedKey = "$KEY_PREFIX$stableId"
                currentScopedKey = scopedKey

                // getBoolean alone cannot tell a stored false from a missing key, so only truly
                // missing keys use the default.
                val enabled = if (prefs.contains(scopedKey)) {
                    prefs.getBoolean(scopedKey, false)
                } else {
                    defaultEnabledFor(callsign)
                }

                _state.value = HomePagePreferenceState(
                    ready = true,
                    enabled = enabled
                )
            }
        }
    }

    fun setEnabled(enabled: Boolean) {
        val key = currentScopedKey ?: return
        prefs.edit().putBoolean(key, enabled).apply()
        // The state is set here because the collector reads prefs again only when the identity
        // changes.
        _state.value = HomePagePreferenceState(ready = true, enabled = enabled)
    }

    internal fun defaultEnabledFor(callsign: String): Boolean {
        val normalized = callsign.trim().uppercase(Locale.ROOT)
        // Ignores case and surrounding spaces, so " zulu " becomes "ZULU" and matches.
        return normalized == OWNER_DEFAULT_CALLSIGN || normalized == ZULU_DEFAULT_CALLSIGN
    }

    private companion object {
        const val PREFS_NAME = "anonincog_navigation_preferences_v1"
        const val KEY_PREFIX = "home_page_enabled:"
        const val OWNER_DEFAULT_CALLSIGN = "CALM-HARBOR"
        const val ZULU_DEFAULT_CALLSIGN = "ZULU"
    }
}
