package com.evterio.comm.data.remote

import android.util.Log
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject

// Calls the [primary] RPC; if the server reports it as missing, retries once with [legacy].
suspend fun SupabaseClient.rpcDataCompat(
    primary: String,
    legacy: String? = null,
    params: JsonObject? = null
): String {
    return try {
        if (params == null) postgrest.rpc(primary).data else postgrest.rpc(primary, params).data
    } catch (t: Throwable) {
        // Blank or absent legacy name rethrows the original error.
        val alias = legacy?.takeIf { it.isNotBlank() } ?: throw t
        // Only missing-function errors fall back; others are rethrown.
        if (!isMissingRpc(t)) throw t
        Log.w("SupabaseRpcCompat", "missing=$primary fallback=$alias")
        // Retried once; a failure here reaches the caller.
        if (params == null) postgrest.rpc(alias).data else postgrest.rpc(alias, params).data
    }
}

// Matches PostgREST / Postgres errors for an unknown function in the message or its cause.
private fun isMissingRpc(t: Throwable): Boolean {
    // Cause included and lowercased so a wrapped "PGRST202" still matches.
    val msg = (t.message.orEmpty() + " " + t.cause?.message.orEmpty()).lowercase()
    return msg.contains("pgrst202") ||
        msg.contains("42883") ||
        msg.contains("could not find the function") ||
        (msg.contains("function") && msg.contains("does not exist"))
}
