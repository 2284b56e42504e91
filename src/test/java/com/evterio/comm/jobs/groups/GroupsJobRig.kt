package com.evterio.comm.jobs.groups

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.app.MainActivity
import com.evterio.comm.data.local.database.InRangeDatabase
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.jobs.messaging.MessagingStage
import java.time.Duration
import javax.inject.Provider
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.backend.BackendStandIn
import standin.backend.obj

/**
 * The app as it starts from its manifest (real Hilt component, MainActivity), signed up through
 * its own SupabaseAuthManager against the backend stand-in; the other people are accounts made on
 * the stand-in, each a trusted contact of the user both there and on this device.
 */
internal class GroupsJobRig(val backend: BackendStandIn) {
    class Person(val id: String, val token: String, val name: String)

    val application = RuntimeEnvironment.getApplication() as InRangeApplication

    /** The phone is online: its active network offers internet, as SupabaseAuthManager.isOnline asks. */
    private val online = application.getSystemService(ConnectivityManager::class.java)!!.let { manager ->
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val auth: SupabaseAuthManager = (application.realtime as SupabaseRealtimeConnectionManager).auth
    lateinit var me: Person

    /** The app's own ViewModel, made by the Hilt factory of the activity as a screen would get it. */
    inline fun <reified T : ViewModel> viewModel(): T = ViewModelProvider(activity)[T::class.java]

    /** The component's Room database (the singleton every DAO of the app comes from). */
    val database: InRangeDatabase by lazy {
        val component = application.generatedComponent()
        val field = component.javaClass.getDeclaredField("databaseProvider").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(component) as Provider<InRangeDatabase>).get()
    }

    /** Signs the user up on the account the app creates (SupabaseAuthManager.signUpEmail). */
    fun signUp(name: String): Person {
        val email = "${name.lowercase()}-${System.nanoTime()}@mail.example"
        // Its first run binds the backend project and clears any session, as the app's start does
        // before a person could type.
        // It runs off the main thread, which it may need to post to, while the looper runs here.
        val bound = AtomicBoolean(false)
        CoroutineScope(Dispatchers.IO).launch { runCatching { auth.ensureAuthenticated() }; bound.set(true) }
        settle { bound.get() }
        runBlocking { auth.signUpEmail(email, "correct-horse-1", name.uppercase(), name) }.getOrThrow()
        settle { auth.remoteUserId() != null }
        val id = auth.remoteUserId()!!
        backend.db.upsert("profiles", obj("id" to id, "callsign" to name.uppercase(), "display_name" to name))
        me = Person(id, "", name)
        return me
    }

    /** Another account on the stand-in (through its sign-up), with its profile. */
    fun person(name: String): Person {
        val session = http("POST", "/auth/v1/signup", null, obj(
            "email" to "${name.lowercase()}-${System.nanoTime()}@mail.example", "password" to "correct-horse-1",
            "data" to mapOf("display_name" to name, "callsign" to name.uppercase()),
        )).jsonObject
        val id = session["user"]!!.jsonObject["id"]!!.jsonPrimitive.content
        backend.db.upsert("profiles", obj("id" to id, "callsign" to name.uppercase(), "display_name" to name))
        return Person(id, session["access_token"]!!.jsonPrimitive.content, name)
    }

    /** [other] and the user trust each other: both `contacts` rows, and the contact on this device. */
    fun trust(other: Person) {
        backend.db.upsert("contacts", obj("owner_user_id" to me.id, "contact_user_id" to other.id, "trust_status" to "trusted"))
        backend.db.upsert("contacts", obj("owner_user_id" to other.id, "contact_user_id" to me.id, "trust_status" to "trusted"))
        runBlocking {
            database.contactDao().upsert(ContactEntity(
                id = other.id, deviceId = "", callsign = other.name.uppercase(), displayName = other.name,
                publicIdentityKey = "", keyFingerprint = "", trustStatus = "Trusted", createdAt = System.currentTimeMillis(),
                remoteUserId = other.id,
            ))
        }
    }

    /** Calls an RPC of the stand-in as [person] would from their own device. */
    fun rpcAs(person: Person, name: String, vararg params: Pair<String, Any?>): JsonElement =
        http("POST", "/rest/v1/rpc/$name", person.token, obj(*params))

    /** A REST request to the stand-in with [token] (or the anonymous key), answering its JSON. */
    fun http(method: String, path: String, token: String?, body: JsonObject? = null): JsonElement =
        MessagingStage.http(backend, method, path, token, body)

    fun close() = controller.pause().stop().destroy()
}

/** Runs the main looper (ViewModel coroutines, Room and network answers) until [done] holds. */
internal fun settle(timeoutMs: Long = 60_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
    }
    shadowOf(Looper.getMainLooper()).idle()
}
