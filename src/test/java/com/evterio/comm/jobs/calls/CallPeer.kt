package com.evterio.comm.jobs.calls

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.feature.communities.awaitLooper
import com.evterio.comm.feature.communities.windowSemantics
import com.evterio.comm.jobs.goOnline
import com.evterio.comm.jobs.signIn
import com.evterio.comm.jobs.typePin
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

    /** An RPC of the stand-in as this person's phone calls it; answers its JSON. */
    fun rpc(name: String, params: JsonObject = JsonObject(emptyMap())): JsonElement =
        Json.parseToJsonElement(runBlocking { client.postgrest.rpc(name, params) }.data)

    /** What this person's phone records of a voice call to [peerId] nobody answered, an hour ago; answers its call id. */
    fun recordMissedCall(peerId: String, peerName: String): String {
        val callId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        rpc("record_calls_v2_history_v1", buildJsonObject {
            put("p_call_id", callId); put("p_peer_user_id", peerId); put("p_peer_name", peerName); put("p_direction", "outgoing")
            put("p_outcome", "missed"); put("p_started_at_epoch_ms", now - 3_600_000); put("p_ended_at_epoch_ms", now - 3_570_000)
            put("p_call_type", "voice")
        })
        return callId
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
            val id = Json.parseToJsonElement(body).jsonObject["user"]!!.jsonObject["id"]!!.jsonPrimitive.content
            return id
        }
    }
}

/**
 * Starts the app and, once it shows the account screen (its session restoration done), signs in
 * there by typing the email and password, then sets the app PIN on the unlock keypad (the first PIN
 * becomes the lock) and waits for the bottom bar. The phone is online: its active network offers
 * internet, as SupabaseAuthManager.isOnline asks. The app stays in the foreground.
 */
internal fun signInOnAccountScreen(app: InRangeApplication, email: String, password: String): Pair<ActivityController<MainActivity>, ScreenProbe> {
    app.goOnline()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    val probe = ScreenProbe(main.get())
    probe.signIn(email, password)
    probe.typePin("135790")
    val auth = (app.realtime as SupabaseRealtimeConnectionManager).auth
    awaitLooper("the signed-in app", { "auth ${auth.state.value}; screen: ${probe.labels()}" }) { "Calls" in probe.labels() && auth.readyForRemoteWork() }
    return main to probe
}

/**
 * The switch in the same row as the text [label] (a switch row whose text is not part of the
 * switch's own semantics), in any window.
 */
internal fun switchBeside(label: String): SemanticsNode = windowSemantics().flatten().firstNotNullOf { parent ->
    val row = parent.children
    val text = row.indexOfFirst { label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
    row.drop(text + 1).firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.takeIf { text >= 0 }
}

/** Taps the switch beside the text [label], as a finger on it would. */
internal fun tapSwitchBeside(label: String) {
    switchBeside(label).config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** Scrolls the screen's list [by] (down when positive), a swipe at a time as a finger would, until [done]. */
internal fun scrollUntil(what: String, by: Float = 300f, done: () -> Boolean) = awaitLooper(what, { "" }) {
    done() || false.also {
        windowSemantics().flatten()
            .firstOrNull { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null && it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            ?.let { list -> list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, by) }
    }
}

/** The intent of the next [activity] the app asked Android to start (earlier other starts are passed over). */
internal fun startedActivity(app: InRangeApplication, activity: Class<*>): Intent =
    generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == activity.name }
