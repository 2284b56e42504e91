/*
 * Checks a password recovery attempt by signing in through Supabase auth and confirming that the
 * signed-in account is the one linked to this installation. The identifier's shape picks the
 * sign-in route: email, phone, or a callsign that is matched locally and then signed in with the
 * current session's email or phone. Every validation or sign-in failure becomes a failed Result
 * instead of a thrown exception.
 */
package com.evterio.comm.feature.auth

import com.evterio.comm.core.security.LocalIdentityManager
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.providers.builtin.Phone
import javax.inject.Inject

class PasscodeRecoveryVerifier @Inject constructor(
    private val client: SupabaseClient,
    private val identityManager: LocalIdentityManager
) {
    suspend fun verify(identifier: String, password: String): Result<Unit> = runCatching {
        val input = identifier.trim()
        require(input.isNotBlank()) { "Enter your AnonIncog email, phone, or callsign" }
        require(password.length >= 6) { "Enter your AnonIncog account password" }

        val identity = identityManager.getOrCreate()
        val currentRemoteUser = client.auth.currentUserOrNull()
        // A stored remote user id takes priority; the id from the current session is used only
        // when the identity has none.
        val expectedRemoteUserId = identity.remoteUserId ?: currentRemoteUser?.id
        require(!expectedRemoteUserId.isNullOrBlank()) {
            "This installation is not linked to an AnonIncog account yet"
        }

        when {
            "@" in input -> client.auth.signInWith(Email) {
                this.email = input.lowercase()
                this.password = password
            }

            // "@" is checked first, so an input like "+a@b" is sent as an email.
            input.startsWith("+") -> client.auth.signInWith(Phone) {
                this.phone = input
                this.password = password
            }

            else -> {
                // Null callsigns are dropped, so if both are null, any callsign input fails here.
                require(
                    listOfNotNull(identity.remoteCallsign, identity.callsign)
                        .any { it.equals(input, ignoreCase = true) }
                ) {
                    "Use the callsign linked to this Comms installation"
                }
                // This comes from the session read before sign-in; with no current user, the
                // callsign route ends at the check below.
                val recoveryEmail = currentRemoteUser?.email
                if (!recoveryEmail.isNullOrBlank()) {
                    client.auth.signInWith(Email) {
                        this.email = recoveryEmail.lowercase()
                        this.password = password
                    }
                } else {
                    val phone = currentRemoteUser?.phone
                    check(!phone.isNullOrBlank()) {
                        "Use your account email or phone for recovery"
                    }
                    client.auth.signInWith(Phone) {
                        this.phone = phone
                        this.password = password
                    }
                }
            }
        }

        // A null user after sign-in never equals the non-blank expected id, so that case is also
        // reported as a mismatch.
        val verifiedUserId = client.auth.currentUserOrNull()?.id
        if (verifiedUserId != expectedRemoteUserId) {
            // A failed sign-out does not change the outcome; the mismatch is reported either way.
            runCatching { client.auth.signOut() }
            error("That account does not match this Comms installation")
        }
        Unit
    }
}
