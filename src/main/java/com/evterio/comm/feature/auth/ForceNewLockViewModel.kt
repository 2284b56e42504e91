/*
 * Lets the user set a new app lock, either a six-digit PIN typed twice or a pattern drawn twice,
 * and then applies it. The UI reads state. initialize picks the starting method once. select,
 * createPin and patternEntered check the input and do nothing while busy. save stores the
 * credential, records the lock method in settings, calls completeForcedChange, and then unlocks
 * with the new credential, in that order.
 */
package com.evterio.comm.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.domain.model.LockCredentialType
import com.evterio.comm.domain.model.LockMethod
import com.evterio.comm.domain.repository.AuthRepository
import com.evterio.comm.domain.repository.SettingsRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ForceNewLockViewModel @Inject constructor(
    private val passcodes: SecurePasscodeStore,
    private val settingsRepository: SettingsRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(NewLockUiState())
    val state: StateFlow<NewLockUiState> = _state.asStateFlow()
    /**
     * Set on the first call, so any later initialize call does nothing.
     */
    private var initialized = false

    fun initialize(preferred: String?) {
        if (initialized) return
        initialized = true
        viewModelScope.launch {
            // The method comes from the preferred name. A null or unknown name makes valueOf
            // throw, so the method saved in settings is used instead.
            val method = settingsRepository.settings.first().let { settings ->
                runCatching { LockMethod.valueOf(preferred.orEmpty()) }
                    .getOrElse { settings.lockMethod }
            }
            _state.update { it.copy(method = method) }
        }
    }

    fun select(method: LockMethod) {
        if (!_state.value.busy) {
            // Clearing firstPattern means a half-entered pattern never carries over into a
            // different method.
            _state.update { it.copy(method = method, firstPattern = null, error = null) }
        }
    }

    fun createPin(pin: String, confirmation: String) {
        if (_state.value.busy) return
        val error = when {
            // Length and digits are checked before the confirmation. For example, "12345a" gets
            // the six-digit error, and "123456" with "123457" gets the mismatch error.
            pin.length != 6 || pin.any { !it.isDigit() } -> "PIN must be exactly six digits"
            pin != confirmation -> "The two PINs do not match"
            else -> null
        }
        if (error != null) {
            _state.update { it.copy(error = error) }
            return
        }
        save(LockCredentialType.Pin, pin)
    }

    fun patternEntered(pattern: String) {
        if (_state.value.busy) return
        // Dots are separated by dashes. For example, "1-2-3" splits into three parts and is
        // rejected, while "1-2-3-4" is accepted.
        if (pattern.split("-").size < 4) {
            _state.update { it.copy(error = "Pattern must use at least four dots") }
            return
        }
        // The first valid drawing is kept. A matching second drawing saves it, and a different one
        // clears both drawings.
        val firstPattern = _state.value.firstPattern
        when {
            firstPattern == null -> _state.update {
                it.copy(firstPattern = pattern, error = null)
            }

            firstPattern == pattern -> save(LockCredentialType.Pattern, pattern)
            else -> _state.update {
                it.copy(firstPattern = null, error = "Patterns did not match. Draw both again.")
            }
        }
    }

    private fun save(type: LockCredentialType, credential: String) {
        // busy is set before the coroutine starts, so input that arrives while saving is ignored.
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            val stored = when (type) {
                LockCredentialType.Pin -> passcodes.replacePin(credential)
                LockCredentialType.Pattern -> passcodes.replacePattern(credential)
            }
            // If storing fails, settings and unlock are left alone, and busy is cleared so the
            // user can try again.
            if (!stored) {
                _state.update {
                    it.copy(busy = false, error = "Could not store the new app lock")
                }
                return@launch
            }
            val settings = settingsRepository.settings.first()
            val selectedMethod = _state.value.method
            settingsRepository.update(
                settings.copy(
                    lockMethod = if (selectedMethod.credentialType == type) selectedMethod
                    else when (type) {
                        LockCredentialType.Pin -> LockMethod.Pin
                        LockCredentialType.Pattern -> LockMethod.Pattern
                    },
                ),
            )
            passcodes.completeForcedChange()
            when (type) {
                LockCredentialType.Pin -> authRepository.unlock(credential)
                LockCredentialType.Pattern -> authRepository.unlockPattern(credential)
            }
            // complete tells the UI that the whole sequence has finished.
            _state.update { it.copy(busy = false, complete = true, error = null) }
        }
    }
}
