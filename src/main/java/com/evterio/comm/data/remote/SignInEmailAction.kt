/*
 * Checks the email and password, clears any current session through the manager, then signs in
 * with the email provider.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email

internal class SignInEmailAction(
    private val email: String,
    private val password: String,
    private val manager: SupabaseAuthManager,
) {
    suspend operator fun invoke() {
        // A failed require throws IllegalArgumentException before clearSession runs, so bad input
        // leaves the current session in place.
        require(email.trim().contains("@")) { "Enter a valid email address" }
        require(password.length >= 6) { "Password must be at least 6 characters" }
        manager.clearSession()
        manager.client.auth.signInWith(Email) {
            this.email = this@SignInEmailAction.email.trim().lowercase()
            this.password = this@SignInEmailAction.password
        }
    }
}
