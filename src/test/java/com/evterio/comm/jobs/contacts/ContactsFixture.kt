package com.evterio.comm.jobs.contacts

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.app.MainActivity
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.feature.communities.awaitLooper
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.createAccount
import com.evterio.comm.jobs.goOnline
import com.evterio.comm.jobs.typePin
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import org.junit.ClassRule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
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
 * The app as the manifest starts it, signed up on its own account screen as a new account, opened
 * with the first PIN typed on the unlock keypad (which becomes the app's lock), and waited on in
 * the chat list until its device is registered, so that pairing is not blocked.
 */
internal class SignedInApp(val backend: BackendStandIn, callsign: String, name: String) {
    val application = RuntimeEnvironment.getApplication() as InRangeApplication

    init {
        // Granted before launch, as on a phone where the user allowed them earlier.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        application.goOnline()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val probe = ScreenProbe(activity)
    val userId: String

    init {
        val email = "${callsign.lowercase()}@mail.example"
        probe.createAccount(email, "correct-horse-1", callsign, name)
        userId = backend.auth.users.single { it.email == email }.id
        probe.typePin(PIN)
        await("the unlocked app") { "Chats" in probe.labels() }
        // The chat list connects the backend (profile, device registration, realtime).
        tap("Chats")
        await("the device to be registered") {
            runBlocking { application.localIdentityManager.identity.first() }?.remoteDeviceRegistered == true
        }
    }

    /** The callsign others find this user by: the one of the profile at the backend. */
    val callsign: String get() = backend.db.first("profiles") { it.str("id") == userId }?.str("callsign")!!

    /** The view model the app's Hilt component makes for [T], for a step the screens offer no control for. */
    inline fun <reified T : ViewModel> viewModel(vararg args: Pair<String, Any?>): T {
        if (args.isEmpty()) return ViewModelProvider(activity)[T::class.java]
        val extras = MutableCreationExtras(activity.defaultViewModelCreationExtras).apply { set(DEFAULT_ARGS_KEY, bundleOf(*args)) }
        return ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[T::class.java]
    }

    /** Runs the main looper (view model work, network answers) until [done], for up to 60 s. */
    fun await(what: String, done: () -> Boolean) = awaitLooper(what, {
        "screen shows ${probe.labels()}; stand-in answered ${backend.requests.toList().takeLast(30)}"
    }) { probe.layout(); done() }

    /** Waits until the screen shows [label]. */
    fun see(label: String) = await("\"$label\" on screen") { label in probe.labels() }

    /** Taps what shows [label] once the screen shows it. */
    fun tap(label: String) {
        see(label)
        probe.tap(label)
    }

    /** Taps the last element that shows [label] (a dialog's button over a sheet's one of the same name). */
    fun tapLast(label: String) {
        see(label)
        probe.tapLast(label)
    }

    /** Scrolls every list on screen down to its end, as a user's swipe to what lies below the fold. */
    fun scrollDown() {
        nodes().mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy) }.forEach { it.action!!.invoke(0f, 10_000f) }
        probe.frames()
    }

    private fun nodes(): List<SemanticsNode> {
        probe.layout()
        return probe.nodes(listOf(activity.window.decorView))
    }

    fun close() = controller.pause().stop().destroy()

    companion object {
        /** The app PIN: the first one typed on the unlock keypad becomes the lock. */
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
 * The backend stand-in each job class runs against, on a tall phone screen (a list composes only
 * its visible rows), started before Robolectric creates the
 * application (the app reads `comm.endpoint` when its component builds the Supabase client).
 * Each class starts the app once: a later start in the same process stays on the restoring screen.
 */
@Config(qualifiers = "w411dp-h891dp")
abstract class ContactsJob {
    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        internal val backend get() = server.backend
    }
}
