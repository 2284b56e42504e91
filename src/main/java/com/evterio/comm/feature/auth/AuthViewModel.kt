/*
 * Drives the lock screen by keeping PIN entry, pattern checks, biometric unlock and two recovery
 * routes in one AuthUiState flow, with a second flow holding the on-screen digit order. PIN digits
 * build up until six are held, then go to the repository. PIN and pattern results both pass
 * through finishAttempt, which either marks the state unlocked or counts a failure. Recovery by
 * account credentials or by temporary code forces a passcode change before unlocking. Settings
 * updates copy the lock method and scramble flag into the state and rebuild the keypad when the
 * flag changes.
 */
package com.evterio.comm.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.domain.repository.AuthRepository
import com.evterio.comm.domain.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.security.SecureRandom
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val passcodes: SecurePasscodeStore,
    private val recoveryVerifier: PasscodeRecoveryVerifier,
    private val temporaryRecovery: TemporaryLockRecoveryClient,
    settingsRepository: SettingsRepository,
) : ViewModel() {
    /**
     * Single source of screen state. The submitting and recoverySubmitting flags stop a second
     * call from starting while a check is still running.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    private val secureRandom = SecureRandom()
    /**
     * Always starts shuffled. It changes only when resetKeypad runs.
     */
    private val _keypad = MutableStateFlow(secureKeypad())
    val keypad: StateFlow<List<Int>> = _keypad.asStateFlow()

    init {
        settingsRepository.settings
            .onEach { settings ->
                val previousScramble = _state.value.scrambleKeypad
                _state.update {
                    it.copy(
                        lockMethod = settings.lockMethod,
                        scrambleKeypad = settings.scrambleKeypad,
                    )
                }
                if (previousScramble != settings.scrambleKeypad) resetKeypad()
            }
            .launchIn(viewModelScope)
    }

    fun digit(number: Int) {
        val current = _state.value
        // Input is ignored while a check runs or once six digits are held, so a submitted PIN
        // cannot change during the repository call.
        if (current.submitting || current.digits.length >= 6) return
        // Adding an Int to a String appends its text, e.g. "12" + 3 gives "123".
        val next = current.digits + number
        _state.value = current.copy(digits = next)
        // Submits exactly once, on reaching six digits. After that the submitting flag blocks
        // further input.
        if (next.length == 6) submitPin(next)
    }

    fun submitPattern(pattern: String) {
        if (_state.value.submitting) return
        // "1-5-9" gives three parts and fails. "1-5-9-3-" passes with four, because the empty
        // piece after the trailing dash is filtered out.
        if (pattern.split("-").filter { it.isNotBlank() }.size < 4) {
            failAttempt("Pattern must use at least four dots")
            return
        }
        // Set before launching, so a repeated call during the repository check returns early.
        _state.update { it.copy(submitting = true, recoveryError = null) }
        viewModelScope.launch {
            val unlocked = authRepository.unlockPattern(pattern)
            finishAttempt(unlocked)
        }
    }

    fun biometricUnlock() {
        authRepository.unlockBiometric()
        _state.update { it.copy(unlocked = true, digits = "", submitting = false, recoveryError = null) }
    }

    fun biometricRecovery() {
        viewModelScope.launch {
            // The forced change is requested before unlocking, in the same order the two recovery
            // flows below use.
            passcodes.beginForcedChange()
            authRepository.unlockBiometric()
            _state.update { it.copy(unlocked = true, recoverySubmitting = false, recoveryError = null) }
        }
    }

    fun delete() {
        val current = _state.value
        if (current.submitting || current.digits.isEmpty()) return
        _state.value = current.copy(digits = current.digits.dropLast(1))
    }

    fun clearRecoveryError() {
        _state.update { it.copy(recoveryError = null) }
    }

    fun recoverAccount(identifier: String, password: String) {
        if (_state.value.recoverySubmitting) return
        // The first failing check wins. A whitespace-only identifier is reported before the
        // password, and passwords under six characters never reach the verifier.
        val validation = when {
            identifier.trim().isBlank() -> "Enter your AnonIncog email, phone, or callsign"
            password.length < 6 -> "Enter your AnonIncog account password"
            else -> null
        }
        if (validation != null) {
            _state.update { it.copy(recoveryError = validation) }
            return
        }

        _state.update { it.copy(recoverySubmitting = true, recoveryError = null) }
        viewModelScope.launch {
            // Each branch of the Result clears recoverySubmitting so the form can be used again.
            recoveryVerifier.verify(identifier, password)
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            recoverySubmitting = false,
                            recoveryError = error.message ?: "Could not verify your AnonIncog account",
                        )
                    }
                }
                .onSuccess {
                    passcodes.beginForcedChange()
                    authRepository.unlockBiometric()
                    _state.update {
                        it.copy(
                            unlocked = true,
                            recoverySubmitting = false,
                            recoveryError = null,
                        )
                    }
                }
        }
    }

    fun redeemTemporaryCode(code: String) {
        // Unlike recoverAccount, there is no local validation here, so any string, empty included,
        // goes straight to redeem.
        if (_state.value.recoverySubmitting) return
        _state.update { it.copy(recoverySubmitting = true, recoveryError = null) }
        viewModelScope.launch {
            temporaryRecovery.redeem(code)
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            recoverySubmitting = false,
                            recoveryError = error.message ?: "Temporary code could not be verified",
                        )
                    }
                }
                .onSuccess {
                    passcodes.beginForcedChange()
                    authRepository.unlockBiometric()
                    _state.update {
                        it.copy(
                            unlocked = true,
                            recoverySubmitting = false,
                            recoveryError = null,
                        )
                    }
                }
        }
    }

    private fun submitPin(pin: String) {
        _state.update { it.copy(submitting = true, recoveryError = null) }
        viewModelScope.launch {
            val unlocked = authRepository.unlock(pin)
            finishAttempt(unlocked)
        }
    }

    /**
     * Shared ending for PIN and pattern checks. On success it clears the digit buffer.
     */
    private fun finishAttempt(unlocked: Boolean) {
        if (unlocked) {
            _state.update { it.copy(unlocked = true, digits = "", submitting = false, recoveryError = null) }
        } else {
            failAttempt()
        }
    }

    private fun failAttempt(message: String? = null) {
        // Read once and used for both the stored count and the threshold, so the second failure
        // (errors 1 to 2) sets showRecovery.
        val nextErrors = _state.value.errors + 1
        _state.update {
            it.copy(
                digits = "",
                errors = nextErrors,
                unlocked = false,
                submitting = false,
                recoveryError = message,
                showRecovery = nextErrors >= 2,
            )
        }
        // When scrambling is on, the digit layout changes after every failed attempt.
        if (_state.value.scrambleKeypad) resetKeypad()
    }

    private fun resetKeypad() {
        // Picks the layout from the current flag, so turning scrambling off restores the fixed
        // order.
        _keypad.value = if (_state.value.scrambleKeypad) secureKeypad() else STANDARD_KEYPAD
    }

    // Fisher-Yates shuffle of the digit layout using a secure random source.
    private fun secureKeypad(): List<Int> {
        val values = STANDARD_KEYPAD.toMutableList()
        for (index in values.lastIndex downTo 1) {
            // nextInt(index + 1) returns 0..index inclusive, so an element may stay in place. At
            // index 9 any of the ten positions can be chosen.
            val swapWith = secureRandom.nextInt(index + 1)
            val current = values[index]
            values[index] = values[swapWith]
            values[swapWith] = current
        }
        return values
    }

    private companion object {
        /**
         * Nine digits followed by zero: [1, 2, ..., 9, 0], ten entries in all.
         */
        private val STANDARD_KEYPAD = (1..9).toList() + 0
    }
}
