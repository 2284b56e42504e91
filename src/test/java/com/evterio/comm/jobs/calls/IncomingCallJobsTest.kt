package com.evterio.comm.jobs.calls

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.core.callwake.ActiveCallMicrophoneService
import com.evterio.comm.core.callwake.IncomingCallActivity
import com.evterio.comm.core.callwake.IncomingCallLifecycleService
import com.evterio.comm.core.callwake.IncomingCallNotifications
import com.evterio.comm.core.push.AnonIncogFirebaseMessagingService
import com.evterio.comm.feature.callui.UnifiedCallActivity
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.feature.communities.awaitLooper
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.trustEachOther
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.str

/**
 * Ann's phone is in the background when Bea calls; the call reaches it as Firebase delivers a
 * push (a RemoteMessage handed to AnonIncogFirebaseMessagingService), which wakes the incoming-call
 * service, rings with the full-screen notification and opens IncomingCallActivity, where Ann
 * answers one call (the call screen then names Bea, her contact) and declines the next; a call Bea gives up on leaves a missed-call notification.
 * Bea runs the app's call stack with her own account ([CallPeer]).
 */
@RunWith(AppStartRunner::class)
class IncomingCallJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as InRangeApplication
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
    private var describe: () -> String = { "" }

    /** A push as Firebase hands it to the app's messaging service. */
    private fun push(vararg data: Pair<String, String>) {
        val message = RemoteMessage.Builder("$annId@fcm.googleapis.com").setData(mapOf("event_id" to UUID.randomUUID().toString(), *data)).build()
        val service = Robolectric.buildService(AnonIncogFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(message)
    }

    private fun callPush(
        bea: CallPeer,
        action: String = "INVITE",
        missed: Boolean = false,
        callId: String = bea.engine.state.value.callId!!,
        sessionId: String = bea.engine.state.value.sessionId!!,
    ) = push(
        "event_type" to "incoming_call", "call_id" to callId, "session_id" to sessionId,
        "call_type" to "voice", "sender_user_id" to bea.userId, "recipient_user_id" to annId, "sender_display_name" to "Bea",
        "call_action" to action, "missed_for_recipient" to missed.toString(),
    )

    /** Runs the foreground service the push started, as Android would. */
    private fun runStartedServices(): IncomingCallLifecycleService? {
        var started: Intent? = shadowOf(app).nextStartedService
        var wake: IncomingCallLifecycleService? = null
        while (started != null) {
            if (started.component?.className == IncomingCallLifecycleService::class.java.name) {
                wake = Robolectric.buildService(IncomingCallLifecycleService::class.java, started).create().startCommand(0, 1).get()
            }
            started = shadowOf(app).nextStartedService
        }
        return wake
    }

    /** The ringing notification with its full-screen screen, named for the caller as the push named her. */
    private fun ringing(): Notification? = notifications.allNotifications.firstOrNull {
        it.fullScreenIntent != null && it.extras.getString(Notification.EXTRA_TEXT) == "Incoming voice call · AnonIncog Comms"
    }

    @Test
    fun j33_aPushWakesTheRingingScreen_answerThenDecline_thenAMissedCall() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Ann signs in, then leaves the app (Home).
        signInOnAccountScreen(app, ANN_EMAIL, PASSWORD).first.pause().stop()
        val bea = CallPeer(backend, app, BEA_EMAIL, PASSWORD)
        runBlocking { bea.coordinator.start() }
        trustEachOther(app, backend, annId, bea.userId, "Bea")
        describe = { "Bea: ${bea.engine.state.value}; notifications: ${notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }}; requests: ${backend.requests.toList().takeLast(30)}" }

        // The harmless mistake: a call push without a proper call id is dropped; nothing rings.
        push("event_type" to "incoming_call", "call_id" to "not-a-call", "sender_display_name" to "Bea")
        assertTrue(notifications.allNotifications.isEmpty())
        assertNull(shadowOf(app).peekNextStartedService())

        // Bea calls; the push wakes Ann's phone: the provisional notice, then the wake service.
        runBlocking { bea.coordinator.startOutgoing(com.evterio.comm.calls.api.CallPeer(annId, null, "Ann")) }
        val first = bea.engine.state.value.callId!!
        callPush(bea)
        assertNotNull(notifications.getNotification(IncomingCallNotifications.RING_NOTIFICATION_ID))
        val wake = runStartedServices()!!
        // It is a foreground service (type phoneCall, declared in the manifest) while it carries the wake.
        assertNotNull(shadowOf(wake).lastForegroundNotification)
        await("the ringing notification with its full-screen screen") { ringing() != null }
        val ring = ringing()!!
        assertEquals("Bea", ring.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(CallPhase.OUTGOING_RINGING, bea.engine.state.value.phase)

        // Ann answers on the ringing screen.
        val open = shadowOf(ring.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, open.component?.className)
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, open).setup()
        val probe = ScreenProbe(screen.get())
        probe.frames { "Bea" in probe.labels() && "Incoming voice call" in probe.labels() }
        probe.tap("☎")
        await("both sides connected") {
            screen.get().runtime.state.value.phase == CallPhase.CONNECTED && bea.engine.state.value.phase == CallPhase.CONNECTED
        }
        await("the call screen opens") { screen.get().isFinishing }
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList() + listOfNotNull(shadowOf(screen.get()).nextStartedActivity)
        val callIntent = started.firstOrNull { it.component?.className == UnifiedCallActivity::class.java.name }
        assertNotNull(started.toString(), callIntent)
        // The call screen names the caller too, though its intent carries no name.
        val call = Robolectric.buildActivity(UnifiedCallActivity::class.java, callIntent).setup()
        val callProbe = ScreenProbe(call.get())
        callProbe.frames { "Bea" in callProbe.labels() }
        // The answered call keeps the microphone in a foreground service.
        val microphone = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == ActiveCallMicrophoneService::class.java.name }
        assertNotNull(microphone)
        val active = Robolectric.buildService(ActiveCallMicrophoneService::class.java, microphone).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(active).lastForegroundNotification)
        // Robolectric records the type without checking it against the manifest, which (built by
        // Debian's aapt) declares none for this service; a device checks it.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, active.foregroundServiceType)
        runBlocking { bea.coordinator.end() }
        val runtime: CallsV2Runtime = screen.get().runtime
        await("Ann's side ends") { runtime.state.value.phase in setOf(CallPhase.ENDED, CallPhase.IDLE) }
        await("Bea idle") { bea.engine.state.value.phase in setOf(CallPhase.ENDED, CallPhase.IDLE) }
        screen.pause().stop().destroy()
        call.pause().stop().destroy()
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()

        // Bea calls again; Ann declines from the ringing screen.
        await("Bea ready") { bea.engine.state.value.phase == CallPhase.IDLE }
        runBlocking { bea.coordinator.startOutgoing(com.evterio.comm.calls.api.CallPeer(annId, null, "Ann")) }
        val second = bea.engine.state.value.callId!!
        callPush(bea)
        runStartedServices()
        await("ringing again") { ringing() != null && runtime.state.value.callId == second && runtime.state.value.phase == CallPhase.INCOMING_RINGING }
        val declineScreen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(ringing()!!.fullScreenIntent).savedIntent).setup()
        val declineProbe = ScreenProbe(declineScreen.get())
        declineProbe.frames { "Decline" in declineProbe.labels() }
        declineProbe.tap("×")
        await("Bea hears the decline") { bea.engine.state.value.phase in setOf(CallPhase.ENDED, CallPhase.IDLE) }
        assertTrue(backend.db.select("calls_v2_signals") { it.str("call_id") == second }.any { it.str("message_type") == "CALL_REJECT" })
        await("the ringing screen closes") { declineScreen.get().isFinishing }
        declineScreen.pause().stop().destroy()

        // A third call Bea gives up on: the END push ends the ringing and leaves a missed-call notice.
        await("Bea ready again") { bea.engine.state.value.phase == CallPhase.IDLE }
        runBlocking { bea.coordinator.startOutgoing(com.evterio.comm.calls.api.CallPeer(annId, null, "Ann")) }
        val third = bea.engine.state.value.callId!!
        callPush(bea)
        runStartedServices()
        await("ringing a third time") { runtime.state.value.callId == third && runtime.state.value.phase == CallPhase.INCOMING_RINGING }
        val thirdSession = bea.engine.state.value.sessionId!!
        runBlocking { bea.coordinator.end() }
        callPush(bea, action = "END", missed = true, callId = third, sessionId = thirdSession)
        await("the ringing notification gone") { notifications.getNotification(IncomingCallNotifications.RING_NOTIFICATION_ID) == null }
        val missed = notifications.getNotification(IncomingCallNotifications.missedNotificationId(third))
        assertEquals("Missed call from Bea", missed?.extras?.getString(Notification.EXTRA_TITLE))
        // Ann's phone wrote each call into her call history as it ended.
        fun status(callId: String) = backend.db.first("voip_call_history") { it.str("call_id") == callId }?.str("status")
        await("the calls in Ann's history") { status(first) == "connected" && status(second) == "declined" && status(third) == "missed" }
        runBlocking { bea.signaling.disconnect() }
    }

    private fun await(what: String, done: () -> Boolean) = awaitLooper(what, { describe() }, done)

    companion object {
        private const val ANN_EMAIL = "ann.wake@mail.example"
        private const val BEA_EMAIL = "bea.wake@mail.example"
        private const val PASSWORD = "correct-horse-1"
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
        private lateinit var annId: String

        @BeforeClass
        @JvmStatic
        fun signUpAccounts() {
            annId = CallPeer.signUp(backend, ANN_EMAIL, PASSWORD, "ANNWAKE", "Ann")
            CallPeer.signUp(backend, BEA_EMAIL, PASSWORD, "BEAWAKE", "Bea")
        }
    }
}
