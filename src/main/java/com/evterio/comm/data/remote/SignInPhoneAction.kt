/*
 * Checks the phone number and password, clears any current session through the manager, then signs
 * in with the phone provider.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Phone

internal class SignInPhoneAction(
    private val phone: String,
    private val password: String,
    private val manager: SupabaseAuthManager,
) {
    suspend operator fun invoke() {
        // Only a leading plus is checked, after trimming, and the digits are not. Failing either
        // check throws before the session is cleared.
        require(phone.trim().startsWith("+")) { "Use the full phone number with country code" }
        require(password.length >= 6) { "Password must be at least 6 characters" }
        manager.clearSession()
        manager.client.auth.signInWith(Phone) {
            this.phone = this@SignInPhoneAction.phone.trim()
            this.password = this@SignInPhoneAction.password
        }
    }
}
