package com.evterio.comm.jobs.calls

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.app.MainActivity
import com.evterio.comm.calls.api.CallSessionCoordinator
import com.evterio.comm.calls.api.LocalCallIdentity
import com.evterio.comm.calls.diagnostics.InMemoryCallDiagnostics
import com.evterio.comm.calls.integration.CallIdentityProvider
import com.evterio.comm.calls.media.AuthenticatedTurnProvider
import com.evterio.comm.calls.media.webrtc.WebRtcAudioMediaEngine
import com.evterio.comm.calls.security.TransportAuthenticatedCallSecurity
import com.evterio.comm.calls.signaling.SupabaseCallSignalingClient
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.SerializedCallEngine
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.feature.communities.ScreenProbe
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.backend.BackendStandIn

/**
 * The other person of a call: their own signed-in account client and the app's call stack below
 * CallsV2Runtime (CallSessionCoordinator with the app's Supabase signaling client, WebRTC audio
 * engine, TURN provider and call security), as their phone would run it. Only their device id is
 * given here, since their phone's local identity store is not part of this process.
 */
internal class CallPeer(backend: BackendStandIn, context: Context, email: String, password: String) {
    val client: SupabaseClient = createSupabaseClient(backend.url, "YOUR_SUPABASE_PUBLISHABLE_KEY") {
        install(Auth) {
            sessionManager = MemorySessionManager()
            codeVerifierCache = MemoryCodeVerifierCache()
            alwaysAutoRefresh = false
            autoLoadFromStorage = false
            enableLifecycleCallbacks = false
        }
        install(Postgrest)
    }
    val userId: String
    val identity = object : CallIdentityProvider {
        override suspend fun currentIdentity() = LocalCallIdentity(userId, DEVICE_ID)
    }
    val engine = SerializedCallEngine()
    val signaling = SupabaseCallSignalingClient(client, identity, activeCall = {
        engine.state.value.phase !in setOf(CallPhase.IDLE, CallPhase.ENDED, CallPhase.FAILED)
    })
    val coordinator: CallSessionCoordinator

    init {
        runBlocking {
            client.auth.signInWith(Email) {
                this.email = email
                this.password = password
            }
        }
        userId = client.auth.currentUserOrNull()!!.id
        coordinator = CallSessionCoordinator(
            engine = engine,
            signaling = signaling,
            media = WebRtcAudioMediaEngine(context),
            security = TransportAuthenticatedCallSecurity(identity),
            identityProvider = identity,
            iceConfigurationProvider = AuthenticatedTurnProvider(client, identity, relayOnly = { false }),
            diagnostics = InMemoryCallDiagnostics(),
        )
    }

    companion object {
        const val DEVICE_ID = "peer-phone-device"

        /** Creates an account on the stand-in as the sign-up screen would; returns its user id. */
        fun signUp(backend: BackendStandIn, email: String, password: String, callsign: String, name: String): String {
            val connection = URL("${backend.url}/auth/v1/signup").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
            connection.outputStream.use {
                it.write("""{"email":"$email","password":"$password","data":{"callsign":"$callsign","display_name":"$name"}}""".toByteArray())
            }
            check(connection.responseCode == 200) { "sign-up failed: ${connection.responseCode}" }
            val body = connection.inputStream.use { it.readBytes().decodeToString() }
            return Json.parseToJsonElement(body).jsonObject["user"]!!.jsonObject["id"]!!.jsonPrimitive.content
        }
    }
}

/**
 * Runs the main looper (Compose, main-thread callbacks) until [done], for at most a minute; a
 * timeout names [what] and what [describe] tells of the state then.
 */
internal fun awaitLooper(what: String, describe: () -> String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for: $what; ${describe()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(20)
    }
}

/**
 * Starts the app and, once it shows the account screen (its session restoration done), signs in
 * as that screen would. The phone is online: its active network offers internet, as
 * SupabaseAuthManager.isOnline asks. The app stays in the foreground; its auth manager is returned.
 */
internal fun signInOnAccountScreen(app: InRangeApplication, email: String, password: String): Pair<ActivityController<MainActivity>, SupabaseAuthManager> {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    val probe = ScreenProbe(main.get())
    probe.frames { "ANONINCOG ACCOUNT" in probe.labels() }
    val auth = (app.realtime as SupabaseRealtimeConnectionManager).auth
    runBlocking { auth.signInEmail(email, password).getOrThrow() }
    probe.frames { "ANONINCOG ACCOUNT" !in probe.labels() }
    return main to auth
}
