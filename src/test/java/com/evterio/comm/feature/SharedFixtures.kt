/*
 * Shared helpers for feature tests. featureTestClient builds a supabase client for a given url
 * with Auth, Postgrest and Storage installed. answering builds a reflection proxy that returns
 * fixed values for the methods it names.
 */
package com.evterio.comm.feature

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage
import java.lang.reflect.Proxy

/** A real supabase client for a local stand-in at [url], keeping its session in memory only. */
@OptIn(SupabaseInternal::class)
internal fun featureTestClient(url: String): SupabaseClient =
    createSupabaseClient(url, "sb_publishable_test") {
        // With no storage load or save, no auto refresh, no lifecycle callbacks and no platform
        // setup, the client keeps its session in memory. It also sends an auth request only when
        // the test triggers one.
        install(Auth) {
            autoLoadFromStorage = false
            autoSaveToStorage = false
            alwaysAutoRefresh = false
            enableLifecycleCallbacks = false
            autoSetupPlatform = false
            sessionManager = MemorySessionManager()
            codeVerifierCache = MemoryCodeVerifierCache()
        }
        install(Postgrest)
        install(Storage)
    }

/** An interface whose named methods answer fixed values; any other call fails the test. */
internal inline fun <reified T : Any> answering(vararg answers: Pair<String, Any?>): T {
    // toMap keeps the last value for a repeated name, so a later pair overrides an earlier one.
    val byName = answers.toMap()
    // hashCode uses identity so a proxy can be placed in hash-based collections. equals is not
    // handled here, so it must be named in answers before anything calls it.
    return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, _ ->
        when (method.name) {
            in byName -> byName[method.name]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "answering ${T::class.simpleName}"
            else -> throw AssertionError("unexpected call ${T::class.simpleName}.${method.name}")
        }
    } as T
}
