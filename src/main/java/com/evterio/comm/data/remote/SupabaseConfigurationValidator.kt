/*
 * Reports which parts of the connection setup are unusable, as "connection", "credential" or both.
 * configured is true only when the list is empty, and statusMessage returns null in that case.
 */
package com.evterio.comm.data.remote

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupabaseConfigurationValidator @Inject constructor() {
    val missingProperties: List<String>
        get() = missingProperties(
            url = Endpoint.original(SupabaseClientCredentials.url),
            key = SupabaseClientCredentials.publishableKey,
        )

    val configured: Boolean
        get() = missingProperties.isEmpty()

    fun statusMessage(): String? = if (configured) null else "Connection setup is incomplete"

    companion object {
        private const val EXPECTED_PROJECT = "YOUR_PROJECT_REF"

        fun missingProperties(url: String, key: String): List<String> = buildList {
            if (Regex("""https://([^.]+)\.supabase\.co/?""").matchEntire(url.trim())
                    ?.groupValues?.getOrNull(1) != EXPECTED_PROJECT
            ) {
                add("connection")
            }
            // The key must match the whole publishable-key pattern; any leftover character adds
            // credential.
            if (!SupabaseClientCredentials.isValidPublishableKey(key)) {
                add("credential")
            }
        }
    }
}
