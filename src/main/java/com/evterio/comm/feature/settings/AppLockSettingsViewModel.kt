/*
 * Exposes app-lock settings as a StateFlow and applies user choices to them. A method change that
 * keeps the same credential type is written straight to the repository; any other change, or a new
 * lock, first marks a forced change in the passcode store and then passes the target LockMethod to
 * the caller's callback.
 */
package com.evterio.comm.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.domain.model.LockMethod
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.SettingsRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class AppLockSettingsViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val passcodes: SecurePasscodeStore,
) : ViewModel() {

    /**
     * Starts from a default Settings() until the repository emits, and keeps collecting for 5
     * seconds after the last subscriber leaves.
     */
    val settings: StateFlow<Settings> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Settings())

    fun setScramble(enabled: Boolean): Job =
        viewModelScope.launch {
            settingsRepository.update(settings.value.copy(scrambleKeypad = enabled))
        }

    fun chooseMethod(method: LockMethod, openCredentialChange: (LockMethod) -> Unit) {
        viewModelScope.launch {
            val current = settings.value
            // Only the credential type is compared, so methods sharing one type switch without a
            // new credential.
            if (current.lockMethod.credentialType == method.credentialType) {
                settingsRepository.update(current.copy(lockMethod = method))
            } else {
                // Switching between passcode types must go through a credential change.
                passcodes.beginForcedChange()
                openCredentialChange(method)
            }
        }
    }

    fun createNewLock(openCredentialChange: (LockMethod) -> Unit) {
        viewModelScope.launch {
            passcodes.beginForcedChange()
            openCredentialChange(settings.value.lockMethod)
        }
    }
}
