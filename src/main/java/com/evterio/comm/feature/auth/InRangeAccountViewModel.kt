/*
 * Drives an account screen's email sign-in, sign-up and magic-link requests through the auth
 * manager and publishes each outcome as one UI state. Every public action checks the busy flag,
 * sets a busy state, runs the auth call in viewModelScope, then replaces the state with a success
 * or error value. signIn and setupOrRecover chain calls, falling from a failed sign-in or an
 * existing account through sign-up to a magic link. The manager's own state flow is passed through
 * unchanged and is also read to decide whether a success already means the user is signed in.
 */
package com.evterio.comm.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.SupabaseAuthInfo
import com.evterio.comm.domain.model.SupabaseAuthState
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class InRangeAccountViewModel @Inject constructor(
    private val auth: SupabaseAuthManager,
) : ViewModel() {
    /**
     * The manager's flow is exposed directly, so observers see the live session rather than a copy
     * held here.
     */
    val authState: StateFlow<SupabaseAuthInfo> = auth.state
    /**
     * Each update replaces the whole state, so setting busy also clears any earlier error or
     * success message.
     */
    private val _ui = MutableStateFlow(AccountUiState())
    val ui: StateFlow<AccountUiState> = _ui.asStateFlow()

    fun signIn(email: String, password: String) {
        // A second call while a request is running is dropped rather than queued.
        if (_ui.value.busy) return
        // Trimming and lowercasing make the trustedAdminEmails check and the server lookup ignore
        // case and stray spaces; the password is kept exactly as typed.
        val normalizedEmail = email.trim().lowercase()
        val normalizedPassword = password
        _ui.value = AccountUiState(busy = true)
        viewModelScope.launch {
            var result = auth.signInEmail(normalizedEmail, normalizedPassword)
            if (result.isSuccess) {
                _ui.value = AccountUiState()
                return@launch
            }
            // Later failures in the admin path that carry no message of their own fall back to
            // this text.
            val firstErrorMessage = result.exceptionOrNull()?.message ?: "Account action failed"
            // Errors that suggest the account is missing or its password was never set
            val looksLikeMissingAccount =
                firstErrorMessage.contains("not set up", ignoreCase = true) ||
                    firstErrorMessage.contains("password is different", ignoreCase = true) ||
                    firstErrorMessage.contains("Wrong email", ignoreCase = true) ||
                    firstErrorMessage.contains("invalid login", ignoreCase = true)
            // Any other address, or an error matching none of the four phrases, ends here;
            // recoveryAvailable is set only when a phrase matched, so the screen can offer
            // setupOrRecover.
            if (normalizedEmail !in trustedAdminEmails || !looksLikeMissingAccount) {
                _ui.value = AccountUiState(error = firstErrorMessage, recoveryAvailable = looksLikeMissingAccount)
                return@launch
            }
            // Trusted admins get their account created or recovered automatically
            val (adminCallsign, adminDisplayName) = defaultAccountIdentity(normalizedEmail)
            result = auth.signUpEmail(
                normalizedEmail,
                normalizedPassword,
                adminCallsign,
                adminDisplayName,
            )
            // A sign-up that fails with "already exists" is treated like a success and goes on to
            // the magic link.
            val recoveredExistingAccount = result.exceptionOrNull()?.message
                ?.contains("already exists", ignoreCase = true) == true
            // The state is read after sign-up, so the email is skipped only when a session is
            // already in place.
            if (result.isSuccess && auth.state.value.state == SupabaseAuthState.Authenticated) {
                _ui.value = AccountUiState(success = "Admin account ready. Opening AnonIncog Comms…")
            } else if (result.isSuccess || recoveredExistingAccount) {
                // The link is also sent after a sign-up that succeeded without authenticating,
                // such as one awaiting email confirmation.
                result = auth.sendEmailMagicLink(normalizedEmail)
                _ui.value = if (result.isSuccess) {
                    // The state is checked again because the magic-link call may itself finish
                    // authentication.
                    if (auth.state.value.state == SupabaseAuthState.Authenticated) {
                        AccountUiState(success = "Admin account ready. Opening AnonIncog Comms…")
                    } else {
                        AccountUiState(success = "Admin access link sent automatically. Open it once on this phone; future launches sign in directly.")
                    }
                } else {
                    AccountUiState(error = result.exceptionOrNull()?.message ?: firstErrorMessage, recoveryAvailable = true)
                }
            } else {
                _ui.value = AccountUiState(error = result.exceptionOrNull()?.message ?: firstErrorMessage, recoveryAvailable = true)
            }
        }
    }

    fun setupOrRecover(email: String, password: String) {
        if (_ui.value.busy) return
        val normalizedEmail = email.trim().lowercase()
        // Callsign and name are derived from the email because this path takes no identity input.
        val (callsign, displayName) = defaultAccountIdentity(normalizedEmail)
        _ui.value = AccountUiState(busy = true)
        viewModelScope.launch {
            var result = auth.signUpEmail(
                normalizedEmail,
                password,
                callsign,
                displayName,
            )
            val existingAccount = result.exceptionOrNull()?.message
                ?.contains("already exists", ignoreCase = true) == true
            if (result.isSuccess && auth.state.value.state == SupabaseAuthState.Authenticated) {
                _ui.value = AccountUiState(success = "Account ready. Signing you in…")
                return@launch
            }
            // Only a failure other than "already exists" stops here; a sign-up that succeeds
            // without a session falls through to the link.
            if (result.isFailure && !existingAccount) {
                _ui.value = AccountUiState(error = result.exceptionOrNull()?.message ?: "Could not recover account access", recoveryAvailable = true)
                return@launch
            }
            // Account exists or awaits confirmation: fall back to a magic link
            result = auth.sendEmailMagicLink(normalizedEmail)
            _ui.value = if (result.isSuccess) {
                if (auth.state.value.state == SupabaseAuthState.Authenticated) {
                    AccountUiState(success = "Account ready. Signing you in…")
                } else {
                    AccountUiState(success = "Secure access email sent. Open it on this phone to finish signing in.")
                }
            } else {
                AccountUiState(error = result.exceptionOrNull()?.message ?: "Could not recover account access", recoveryAvailable = true)
            }
        }
    }

    fun createAccount(email: String, password: String, callsign: String, name: String) {
        // With created set, success shows either the signing-in text or a confirm-your-email text,
        // chosen by the auth state after sign-up.
        launch(created = true) { auth.signUpEmail(email, password, callsign, name) }
    }

    /**
     * The email is passed as given, without the trimming and lowercasing that signIn applies.
     */
    fun emailSignInLink(email: String) {
        launchWithMessage("Secure access email sent. Open it on this phone to sign in or finish setting up the account.") { auth.sendEmailMagicLink(email) }
    }

    /**
     * Resets to a default state, which also clears the busy flag.
     */
    fun clearMessage() { _ui.value = AccountUiState() }

    /**
     * Runner shared by single-call actions; with created false, a success yields a state with no
     * message and only clears busy.
     */
    private fun launch(created: Boolean = false, action: suspend () -> Result<Unit>) {
        if (_ui.value.busy) return
        _ui.value = AccountUiState(busy = true)
        viewModelScope.launch {
            val result = action()
            _ui.value = result.fold(
                onSuccess = { AccountUiState(success = if (created) if (auth.state.value.state == SupabaseAuthState.Authenticated) "Account ready. Signing you in…" else "Account created. Check your email to confirm it, then sign in." else null) },
                onFailure = { AccountUiState(error = it.message ?: "Account action failed") }
            )
        }
    }

    /**
     * Same flow as launch, but success shows the message the caller supplies.
     */
    private fun launchWithMessage(message: String, action: suspend () -> Result<Unit>) {
        if (_ui.value.busy) return
        _ui.value = AccountUiState(busy = true)
        viewModelScope.launch {
            val result = action()
            _ui.value = result.fold(
                onSuccess = { AccountUiState(success = message) },
                onFailure = { AccountUiState(error = it.message ?: "Account action failed") }
            )
        }
    }
}
