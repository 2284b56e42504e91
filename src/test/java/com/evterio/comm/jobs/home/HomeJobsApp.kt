package com.evterio.comm.jobs.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.app.MainActivity
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.jobs.createAccount
import com.evterio.comm.jobs.goOnline
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.backend.Auth
import standin.backend.BackendStandIn
import standin.backend.RpcCall
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.rpc.CrossAppRpcs
import standin.backend.str

/**
 * The app as its manifest starts it (InRangeApplication with the real Hilt component, MainActivity
 * launched) against the backend stand-in, with a fresh account signed up through the app's own
 * SupabaseAuthManager. View models come from the activity's Hilt view-model factory, as the
 * screens get them. Other users are made in the stand-in directly.
 */
internal class HomeJobsApp(val backend: BackendStandIn, callsign: String) {
    val application = RuntimeEnvironment.getApplication() as InRangeApplication

    init {
        application.goOnline()
    }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val probe = ScreenProbe(activity)
    val auth = (application.realtime as SupabaseRealtimeConnectionManager).auth
    val userId: String
    /** Keeps the flows a test reads collected, as the screens showing them would; cancelled on close. */
    val watcher = CoroutineScope(Dispatchers.Main)

    init {
        // Signed out, the first start of the process settles on the account screen, and the account
        // is made there on its CREATE form. A later start in the same process stays on the
        // restoring screen (androidx.startup keeps the first application's context for supabase-kt's
        // settings), so there the account is made through the app's auth manager.
        val email = "${callsign.lowercase()}-${UUID.randomUUID().toString().take(8)}@mail.example"
        val name = callsign.lowercase().replaceFirstChar { it.uppercase() }
        if (firstStart) probe.createAccount(email, "correct-horse-1", callsign, name)
        else runBlocking { auth.signUpEmail(email, "correct-horse-1", callsign, name) }.getOrThrow()
        userId = auth.remoteUserId() ?: throw AssertionError("no signed-in user")
        probe.frames()
        firstStart = false
    }

    inline fun <reified T : ViewModel> viewModel(): T = ViewModelProvider(activity)[T::class.java]

    /** Runs the main looper until [done] holds (network answers arrive on other threads). */
    fun settle(done: () -> Boolean) = probe.frames(done)

    /** Another account, known to the stand-in only, with its profile. */
    fun otherUser(callsign: String): String {
        val id = UUID.randomUUID().toString()
        backend.auth.users += Auth.User(id, "${callsign.lowercase()}@mail.example", null, null, JsonObject(emptyMap()))
        backend.db.upsert("profiles", obj("id" to id, "callsign" to callsign, "display_name" to callsign.lowercase().replaceFirstChar { it.uppercase() }))
        return id
    }

    /** Calls an RPC as [uid] would, as the stand-in runs it for a request. */
    fun rpcAs(uid: String, name: String, vararg params: Pair<String, Any?>): JsonElement =
        backend.db.transaction { backend.rpcs[name]!!(RpcCall(name, obj(*params), uid, backend)) }

    /** An SOS that the Nav app raised for this user, from [sender], projected to Comms; its event id. */
    fun navSos(sender: String): String {
        val id = UUID.randomUUID().toString()
        backend.db.insert(CrossAppRpcs.EVENTS, obj(
            "event_id" to id, "recipient_user_id" to userId, "source_event_ref" to "nav-sos-$id", "source_app" to "nav",
            "original_source_app" to "nav", "destination_app" to "comms", "event_type" to "sos", "created_at" to nowIso(),
            "sender_user_id" to sender, "latitude" to 59.91, "longitude" to 10.75, "priority" to "critical",
            "event_revision" to 1, "canonical_revision" to 1, "projection_revision" to 1, "notification_state" to "pending",
            "action_payload" to mapOf("sender_callsign" to "BRAVO"), "relay_history" to listOf("nav"), "preview_allowed" to true,
            "safe_preview" to "Team SOS near the river",
        ))
        return id
    }

    /** The stand-in's row of cross-app event [id]. */
    fun crossAppEvent(id: String) = backend.db.first(CrossAppRpcs.EVENTS) { it.str("event_id") == id }!!

    fun close() {
        watcher.cancel()
        controller.pause().stop().destroy()
    }

    companion object {
        private var firstStart = true
    }
}
