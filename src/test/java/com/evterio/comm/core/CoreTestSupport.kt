package com.evterio.comm.core

import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.SettingsRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow

/** A collaborator the code under test must not reach: every call fails the test. */
internal inline fun <reified T : Any> unreached(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, _ ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "unreached ${T::class.simpleName}"
            else -> throw AssertionError("unexpected call ${T::class.simpleName}.${method.name}")
        }
    } as T

/**
 * A real supabase client for url, with sessions kept in memory and no platform hooks, so tests
 * run it against a local server (or none).
 */
@OptIn(SupabaseInternal::class)
internal fun testSupabaseClient(url: String = "http://127.0.0.1:9"): SupabaseClient =
    createSupabaseClient(url, "sb_publishable_test") {
        install(Auth) {
            // Loading from the empty memory store ends initialization as signed out.
            autoLoadFromStorage = true
            autoSaveToStorage = false
            alwaysAutoRefresh = false
            enableLifecycleCallbacks = false
            sessionManager = MemorySessionManager()
            // Off the main looper, which a test's runBlocking holds.
            coroutineDispatcher = Dispatchers.IO
            codeVerifierCache = MemoryCodeVerifierCache()
        }
        install(Postgrest)
    }

internal class FakeSettingsRepository(initial: Settings) : SettingsRepository {
    override val settings = MutableStateFlow(initial)
    override suspend fun update(settings: Settings) {
        this.settings.value = settings
    }
}
