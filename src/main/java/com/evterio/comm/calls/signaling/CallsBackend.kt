package com.evterio.comm.calls.signaling

import com.evterio.comm.data.remote.Endpoint
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime

/**
 * Construct a calls-project [SupabaseClient] that shares JWTs with the
 * account backend.
 *
 * Both the client and its Realtime socket authenticate with the access
 * token of [account]; without a signed-in session the token lookup fails
 * with `CALLS_AUTH_REQUIRED`.
 */
fun callsBackend(account: SupabaseClient): SupabaseClient = createSupabaseClient(
  supabaseUrl = Endpoint.of("https://calls-project.example"),
  supabaseKey = "YOUR_SUPABASE_PUBLISHABLE_KEY",
) {
  // The token is read from the account session whenever this lambda runs, so calls requests carry
  // the account's current JWT; signed out, it throws CALLS_AUTH_REQUIRED.
  accessToken = {
    account.auth.currentAccessTokenOrNull()
      ?: throw IllegalArgumentException("CALLS_AUTH_REQUIRED")
  }
  install(Postgrest)
  install(Realtime) {
    // The Realtime socket uses the same account token, failing the same way when signed out.
    accessToken = {
      account.auth.currentAccessTokenOrNull()
        ?: throw IllegalArgumentException("CALLS_AUTH_REQUIRED")
    }
  }
}
