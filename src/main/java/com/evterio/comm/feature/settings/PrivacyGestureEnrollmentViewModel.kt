/*
 * Enrolls a custom privacy gesture for either activating or revealing. Two drawn samples are
 * normalized and compared, and once they agree their average is held as a candidate template. The
 * user then confirms with a PIN, a pattern or biometrics. Only after that is the template saved
 * and the settings switched to the custom gesture for the chosen purpose. The UI reads one
 * StateFlow, and submitSample stops accepting input once ready or saving, so the steps run in
 * order: samples, then confirmation, then persist.
 */
package com.evterio.comm.feature.settings

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.core.security.NormalizedPrivacyGesture
import com.evterio.comm.core.security.PrivacyGestureMatcher
import com.evterio.comm.core.security.PrivacyGesturePurpose
import com.evterio.comm.core.security.PrivacyGestureSample
import com.evterio.comm.core.security.PrivacyGestureStore
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.domain.model.PanicGesture
import com.evterio.comm.domain.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

@HiltViewModel
class PrivacyGestureEnrollmentViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val store: PrivacyGestureStore,
    private val passcodes: SecurePasscodeStore,
    private val settingsRepository: SettingsRepository,
    private val externalActivityGuard: ExternalActivityGuard,
) : ViewModel() {
    /**
     * Any argument other than "reveal" (case-insensitive) selects Activate, and so does a missing
     * argument.
     */
    val purpose = if (savedStateHandle.get<String>("purpose")
            .equals("reveal", ignoreCase = true)
    ) {
        PrivacyGesturePurpose.Reveal
    } else {
        PrivacyGesturePurpose.Activate
    }
    private val _state = MutableStateFlow(PrivacyGestureEnrollmentState())
    val state = _state.asStateFlow()
    /**
     * Set only after two matching samples, and persist needs it; until then persist does nothing.
     */
    private var candidate: NormalizedPrivacyGesture? = null
    /**
     * After a mismatch this stays as it is, so each later sample is compared with the same first
     * sample.
     */
    private var firstSample: NormalizedPrivacyGesture? = null

    init {
        viewModelScope.launch {
            // Loaded asynchronously so the UI can offer the matching confirmation method.
            _state.update { it.copy(credentialType = passcodes.currentType()) }
        }
    }

    fun submitSample(sample: PrivacyGestureSample) {
        // Once a candidate exists or a save is running, further drawings are ignored.
        if (_state.value.readyForAuthentication || _state.value.saving) return
        val normalized = PrivacyGestureMatcher.normalize(sample)
        // Normalization rejects unusable input with null; the error is shown and no sample is
        // counted.
        if (normalized == null) {
            _state.update {
                it.copy(
                    error = "Use a larger gesture with several direction changes.",
                )
            }
            return
        }
        val first = firstSample
        // The first usable sample is only stored; matching starts with the second one.
        if (first == null) {
            firstSample = normalized
            _state.update { it.copy(acceptedSamples = 1, error = null) }
            return
        }
        if (!PrivacyGestureMatcher.enrollmentMatches(first, normalized)) {
            _state.update {
                it.copy(
                    error = "Those samples were not close enough. Draw the same shape again.",
                )
            }
            return
        }
        // Both samples agree; their average becomes the template to store after authentication.
        candidate = PrivacyGestureMatcher.average(first, normalized)
        _state.update {
            it.copy(
                acceptedSamples = 2,
                readyForAuthentication = true,
                error = null,
            )
        }
    }

    fun confirmPin(pin: String) = confirm { passcodes.verifyPin(pin) }

    fun confirmPattern(pattern: String) = confirm { passcodes.verifyPattern(pattern) }

    /**
     * Unlike PIN and pattern, this path calls persist directly without running a verify step here.
     */
    fun confirmBiometric() = persist()

    /**
     * Paired with endBiometric, this brackets the biometric prompt through the guard.
     */
    fun beginBiometric() = externalActivityGuard.begin(120_000)

    fun endBiometric() = externalActivityGuard.complete()

    private fun confirm(verify: suspend () -> Boolean) {
        // saving is set before the coroutine starts, so repeated taps while verification runs
        // return here.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            if (verify()) {
                persist()
            } else {
                // Clearing saving allows another attempt; the candidate is kept.
                _state.update { it.copy(saving = false, error = "App lock verification failed.") }
            }
        }
    }

    private fun persist() {
        val template = candidate ?: return
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            store.save(purpose, template)
            // Reads the current settings once, then writes a copy. The purpose's single gesture
            // becomes Custom, and its gesture set is replaced by a set holding only Custom.
            val settings = settingsRepository.settings.first()
            settingsRepository.update(
                when (purpose) {
                    PrivacyGesturePurpose.Activate -> settings.copy(
                        panicActivationGesture = PanicGesture.Custom,
                        panicActivationGestures = setOf(PanicGesture.Custom),
                    )
                    PrivacyGesturePurpose.Reveal -> settings.copy(
                        panicDeactivationGesture = PanicGesture.Custom,
                        panicDeactivationGestures = setOf(PanicGesture.Custom),
                    )
                }
            )
            // saved tells the UI that both the template and the settings were written.
            _state.update { it.copy(saving = false, saved = true) }
        }
    }
}
