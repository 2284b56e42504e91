package com.evterio.comm.jobs.contacts

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.app.MainActivity
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.feature.people.PeopleViewModel
import com.evterio.comm.feature.home.IdentityViewModel
import com.evterio.comm.feature.auth.AuthViewModel
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.jobs.StandInServerRule
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.ClassRule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.backend.Auth
import standin.backend.BackendStandIn
import standin.backend.RpcCall
import standin.backend.obj
import standin.backend.str
import standin.backend.uuid

/** Another person on the stand-in: an account, a profile and one registered, trusted device. */
internal class Person(val backend: BackendStandIn, val callsign: String, val name: String) {
    val id = uuid()
    val deviceId = uuid()
    val publicKey: String = Base64.getEncoder().encodeToString(ByteArray(65).also(SecureRandom()::nextBytes))
    val fingerprint: String = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(publicKey))
        .joinToString("") { "%02X".format(it) }

    init {
        backend.auth.users += Auth.User(id, "${callsign.lowercase()}@mail.example", null, null, obj())
        backend.db.insert("profiles", obj("id" to id, "callsign" to callsign, "display_name" to name))
        backend.db.insert("devices", obj(
            "id" to deviceId, "user_id" to id, "device_name" to "$name's phone", "device_model" to "Pixel",
            "public_key" to publicKey, "key_fingerprint" to fingerprint,
            "key_algorithm" to "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM", "key_version" to 1,
            "trust_status" to "trusted",
        ))
    }

    /** What this person's own phone would ask of the backend. */
    fun rpc(name: String, vararg params: Pair<String, Any?>): JsonElement = backend.db.transaction {
        backend.rpcs[name]!!(RpcCall(name, obj(*params), id, backend))
    }
}

/**
 * The app as the manifest starts it, signed up through its own auth manager as a new account and
 * waited on until its device is registered, so that pairing is not blocked.
 */
internal class SignedInApp(val backend: BackendStandIn, callsign: String, name: String) {
    val application = RuntimeEnvironment.getApplication() as InRangeApplication

    init {
        // Granted before launch, as on a phone where the user allowed them earlier.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // The phone is online: its active network offers internet, as SupabaseAuthManager.isOnline asks.
        application.getSystemService(ConnectivityManager::class.java)!!.let { manager ->
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        }
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val probe = ScreenProbe(activity)
    val auth: SupabaseAuthManager = (application.realtime as SupabaseRealtimeConnectionManager).auth
    val userId: String

    init {
        // Signed out, the app settles on the account screen; the account is made from there.
        await("the account screen") { "ANONINCOG ACCOUNT" in probe.labels() }
        val email = "${callsign.lowercase()}@mail.example"
        // The app's first check binds the backend project (dropping any other project's session);
        // it runs before the account exists, as it does when the app starts.
        runBlocking { auth.ensureAuthenticated() }
        runBlocking { auth.signUpEmail(email, "correct-horse-1", callsign, name) }.getOrThrow()
        check(runBlocking { auth.ensureAuthenticated() }) { "the new account is not signed in" }
        userId = auth.remoteUserId() ?: throw AssertionError("no signed-in user")
        // The app PIN, as the lock setup stores it (J37 reveals the QR with it).
        runBlocking { SecurePasscodeStore(application).replacePin(PIN) }
        // The PIN typed on the unlock screen's keypad opens the app.
        val unlock = viewModel<AuthViewModel>()
        PIN.forEach { unlock.digit(it.digitToInt()) }
        await("the unlocked app") { "Unlock" !in probe.labels() && "ANONINCOG ACCOUNT" !in probe.labels() }
        // Opening the identity screen connects the backend when this device is not ready yet
        // (profile, device registration, realtime).
        viewModel<IdentityViewModel>()
        val people = viewModel<PeopleViewModel>()
        await("the device to be registered") { people.backendStatus.value.deviceRegistered }
    }

    /** The callsign others find this user by: the one of the profile at the backend. */
    val callsign: String get() = backend.db.first("profiles") { it.str("id") == userId }?.str("callsign")!!

    /** The view model the app's Hilt component makes for [T], as a screen of this activity gets it. */
    inline fun <reified T : ViewModel> viewModel(vararg args: Pair<String, Any?>): T {
        if (args.isEmpty()) return ViewModelProvider(activity)[T::class.java]
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras).apply { set(DEFAULT_ARGS_KEY, bundleOf(*args)) }
        return ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[T::class.java]
    }

    /** Runs the main looper (view model work, network answers) until [done], for up to 60 s. */
    fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) {
                "timed out waiting for $what; screen shows ${probe.labels()}; stand-in answered ${backend.requests.toList().takeLast(30)}"
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** Taps what shows [label] once the screen shows it. */
    fun tap(label: String) {
        await("\"$label\" on screen") { label in probe.labels() }
        probe.tap(label)
    }

    fun close() = controller.pause().stop().destroy()

    companion object {
        /** The app PIN set at the unlock gate. */
        const val PIN = "246810"
    }
}

internal fun BackendStandIn.request(from: String, to: String) =
    db.first("pairing_requests") { it.str("requester_user_id") == from && it.str("target_user_id") == to }

internal fun BackendStandIn.hub(owner: String, contact: String) =
    db.first("hub_contacts") { it.str("owner_user_id") == owner && it.str("contact_user_id") == contact }

/** Makes [a] and [b] trusted contacts of each other, as an accepted pairing leaves them. */
internal fun BackendStandIn.trustEachOther(a: String, b: String) {
    listOf(a to b, b to a).forEach { (owner, contact) ->
        db.insert("hub_contacts", obj("owner_user_id" to owner, "contact_user_id" to contact, "trust_status" to "trusted",
            "is_favorite" to false, "is_ice" to false, "nickname" to null))
    }
}

/**
 * The backend stand-in each job class runs against, started before Robolectric creates the
 * application (the app reads `comm.endpoint` when its component builds the Supabase client).
 * Each class starts the app once: a later start in the same process stays on the restoring screen.
 */
abstract class ContactsJob {
    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        internal val backend get() = server.backend
    }
}
