/*
 * Supplies the project URL and publishable key, and checks key format. Both values are getters, so
 * they are recomputed on every access.
 */
package com.evterio.comm.data.remote

object SupabaseClientCredentials {
    val url: String
        get() = Endpoint.of("https://YOUR_PROJECT_REF.supabase.co".trim())

    val publishableKey: String
        get() = sanitizePublishableKey("sb_publishable_YOUR_PUBLISHABLE_KEY")

    /**
     * Keeps only letters, digits, underscores, hyphens and periods, so stray whitespace or quotes
     * are dropped.
     */
    fun sanitizePublishableKey(raw: String): String =
        raw.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }

    fun isValidPublishableKey(value: String = publishableKey): Boolean =
        value.matches(
            Regex("""^(sb_publishable_[A-Za-z0-9_-]+|eyJ[A-Za-z0-9._-]+)$"""),
        )
}
