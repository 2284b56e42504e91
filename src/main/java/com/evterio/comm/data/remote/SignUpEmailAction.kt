/*
 * Creates an email account. It checks the email, an 8-character minimum password and a 3–24
 * character callsign, clears the current session, then signs up with the callsign and display name
 * sent as user metadata.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class SignUpEmailAction(
    private val email: String,
    private val password: String,
    private val callsign: String,
    private val manager: SupabaseAuthManager,
    private val displayName: String,
) {
    suspend operator fun invoke() {
        require(email.trim().contains("@")) { "Enter a valid email address" }
        require(password.length >= 8) { "Password must be at least 8 characters" }
        // Length is counted after trimming, so " ab " (2 characters) fails and "abc" passes.
        // displayName has no check and may be empty.
        require(callsign.trim().length in 3..24) { "Callsign must be 3–24 characters" }
        // Drop any existing session before creating the new account.
        manager.clearSession()
        manager.client.auth.signUpWith(Email) {
            this.email = this@SignUpEmailAction.email.trim().lowercase()
            this.password = this@SignUpEmailAction.password
            data = buildJsonObject {
                put("callsign", callsign.trim())
                put("display_name", displayName.trim())
                put("irvn_auto_confirm_test", false)
            }
        }
    }
}
