/*
 * Shared helpers for the settings tests. StandInServer runs a JDK HttpServer on a free loopback
 * port, records every request and replies per path from answers; client() builds a supabase client
 * aimed at it, and sessionJson and authErrorJson are reply bodies to put in answers. stand makes a
 * dynamic proxy for an interface from method-name lambdas, which identityManager uses for the DAO
 * and other dependencies. A test sets answers, triggers the view model, pumps the main looper with
 * settle, then inspects calls.
 */
package com.evterio.comm.feature.settings

import android.content.Context
import android.os.Looper
import com.evterio.comm.core.security.AndroidKeystoreManager
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.local.dao.LocalIdentityDao
import com.evterio.comm.data.local.entity.LocalIdentityEntity
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.SettingsRepository
import com.sun.net.httpserver.HttpServer
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.Shadows.shadowOf

/**
 * A local stand-in for the backend the feature view models call: every request is recorded, and
 * each path answers what the test set in [answers], or 200 `[]`.
 */
internal class StandInServer : AutoCloseable {
    data class Call(val path: String, val query: String?, val body: String) {
        /**
         * Parsed on each access; a blank body yields an empty object, and a body that is not a
         * JSON object throws.
         */
        val json: JsonObject get() = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
    }

    /**
     * Thread-safe collections, since requests are handled on the server's threads while the test
     * thread reads them.
     */
    val calls = CopyOnWriteArrayList<Call>()
    val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One context at the root receives every path, so unplanned endpoints are still recorded
        // and answered.
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            calls += Call(path, exchange.requestURI.query, exchange.requestBody.readBytes().decodeToString())
            val (status, body) = answers[path] ?: (200 to "[]")
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // Length -1 tells HttpServer that no body follows, so an empty answer closes the
            // exchange without writing.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Keys are the PostgREST RPC path, so rpc("x", ...) answers posts to /rest/v1/rpc/x.
     */
    fun rpc(name: String, body: String, status: Int = 200) {
        answers["/rest/v1/rpc/$name"] = status to body
    }

    fun rpcCalls(name: String) = calls.filter { it.path == "/rest/v1/rpc/$name" }

    fun authCalls(endpoint: String) = calls.filter { it.path == "/auth/v1/$endpoint" }

    /** A real supabase client for this server, with the session kept in memory. */
    @OptIn(SupabaseInternal::class)
    fun client(): SupabaseClient = createSupabaseClient(url, "sb_publishable_test") {
        // Storage, automatic refresh, lifecycle hooks and platform setup are off, and the session
        // and code verifier live in memory, so the client needs no Android storage and makes no
        // refresh calls of its own.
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
    }

    override fun close() = server.stop(0)
}

/** A GoTrue session answer for [email], as the token and sign-up endpoints send it. */
internal fun sessionJson(userId: String = "user-1", email: String = "ann@mail.example") =
    """{"access_token":"access","token_type":"bearer","expires_in":3600,""" +
        """"expires_at":${System.currentTimeMillis() / 1000 + 3600},"refresh_token":"refresh",""" +
        """"user":{"id":"$userId","aud":"authenticated","email":"$email"}}"""

/** A GoTrue error answer carrying [message]. */
internal fun authErrorJson(code: String, message: String) =
    """{"code":400,"error_code":"$code","msg":"$message"}"""

/** An interface whose [answers] name the methods the code may call; any other call fails. */
internal inline fun <reified T : Any> stand(vararg answers: Pair<String, (Array<out Any?>) -> Any?>): T {
    // toMap keeps the last lambda when a name is given twice.
    val byName = answers.toMap()
    // Calls are matched by method name only, so overloads share one answer.
    return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "stand-in ${T::class.simpleName}"
            else -> byName[method.name]?.invoke(args ?: emptyArray()).also {
                if (method.name !in byName) throw AssertionError("unexpected call ${T::class.simpleName}.${method.name}")
            }
        }
    } as T
}

internal class FakeSettings(initial: Settings = Settings()) : SettingsRepository {
    /**
     * The current value is readable directly, and update changes it at once for collectors.
     */
    override val settings = MutableStateFlow(initial)
    override suspend fun update(settings: Settings) {
        this.settings.value = settings
    }
}

/** The installation's identity as the stored row gives it; the keyset is never read. */
internal fun identityManager(
    context: Context,
    remoteUserId: String? = null,
    remoteDeviceRegistered: Boolean = false,
): LocalIdentityManager {
    val row = LocalIdentityEntity(
        userId = "local-1", deviceId = "device-1", callsign = "AI-LOCAL", displayName = "Ann",
        deviceName = "test", installedAt = 1L, publicIdentityKey = "key", keyFingerprint = "fp",
        remoteUserId = remoteUserId, remoteDeviceRegistered = remoteDeviceRegistered,
    )
    // Only get and observe are answered; any other DAO call fails the test.
    val dao = stand<LocalIdentityDao>("get" to { _ -> row }, "observe" to { _ -> flowOf(row) })
    // The two bare stand() arguments take their types from the constructor and answer nothing, so
    // any call on them fails.
    return LocalIdentityManager(context, dao, stand(), AndroidKeystoreManager(), stand())
}

/**
 * Runs the main looper (viewModelScope's thread under Robolectric) until [done] holds, while the
 * stand-in answers on its own threads.
 */
internal fun settle(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for the view model" }
        // idle runs everything queued on the main looper; the sleep gives the server threads time
        // to answer before the next pass.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
