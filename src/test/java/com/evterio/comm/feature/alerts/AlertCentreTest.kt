/*
 * Builds an AlertsViewModel from stand DAO and repository stubs fed by MutableStateFlows, a
 * StandInServer client and the real call-history and update managers. It then checks the alert
 * ids, their order, and the dismissed, read and badge-seen ids that persist in shared preferences.
 * Other tests cover missed-call alerts, where an app-update alert goes, and how cross-app events
 * merge. Each model's alerts flow is collected on Dispatchers.Main so it keeps updating. ids()
 * waits through settle until the list reaches the expected size. Changing channels or pairings in
 * a test reaches every live model.
 */
package com.evterio.comm.feature.alerts

import android.content.Context
import com.evterio.comm.core.callhistory.CallHistoryItem
import com.evterio.comm.core.callhistory.CallHistoryRepository
import com.evterio.comm.core.callhistory.CallHistoryStatus
import com.evterio.comm.core.callhistory.CallType
import com.evterio.comm.core.crossapp.CrossAppAlertMode
import com.evterio.comm.core.crossapp.CrossAppEvent
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.core.update.AppRelease
import com.evterio.comm.core.update.AppUpdateManager
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.dao.PairingRequestDao
import com.evterio.comm.data.local.entity.ChannelEntity
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.data.local.entity.OutboxMessageEntity
import com.evterio.comm.data.local.entity.PairingRequestEntity
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.feature.settings.StandInServer
import com.evterio.comm.feature.settings.identityManager
import com.evterio.comm.feature.settings.settle
import com.evterio.comm.feature.settings.stand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The alert centre: which alerts it builds, in what order, and how they are cleared. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AlertCentreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    /**
     * Collectors run in this scope and are cancelled in stop. That way no model keeps collecting
     * after its test ends.
     */
    private val watchers = CoroutineScope(Dispatchers.Main)

    /**
     * c1 with 2 unread gives an alert and c2 with 0 gives none. d1 is Ann's Direct chat, the chat
     * a missed call from her opens.
     */
    private val channels = MutableStateFlow(
        listOf(
            ChannelEntity(id = "c1", name = "Ops", secret = false, unread = 2, createdAt = 100),
            ChannelEntity(id = "c2", name = "Quiet", secret = false, unread = 0),
            ChannelEntity(id = "d1", name = "Ann", secret = false, type = "Direct", remoteContactId = "ann"),
        ),
    )
    /**
     * Only p1 becomes an alert, since p2 is Outgoing and p3 is Trusted.
     */
    private val pairings = MutableStateFlow(
        listOf(
            PairingRequestEntity("p1", "", null, status = "Pending", createdAt = 200, direction = "Incoming"),
            PairingRequestEntity("p2", "", null, status = "Pending", createdAt = 900, direction = "Outgoing"),
            PairingRequestEntity("p3", "", null, status = "Trusted", createdAt = 900, direction = "Incoming"),
        ),
    )
    /**
     * The outbox alert id joins the row id, the attempt count and the last error code:
     * "outbox:o1:3:NET". A new attempt or a new error would therefore change the id.
     */
    private val outbox = MutableStateFlow(
        listOf(OutboxMessageEntity(id = "o1", messageId = "m1", attempts = 3, createdAt = 300, lastErrorCode = "NET")),
    )
    /**
     * Ann's remoteUserId is user-ann, which links calls from that user to her contact and her
     * direct chat.
     */
    private val contacts = listOf(
        ContactEntity(
            id = "ann", deviceId = "d", callsign = "CS-ANN", displayName = "Ann", publicIdentityKey = "",
            keyFingerprint = "", trustStatus = "Trusted", createdAt = 1, remoteUserId = "user-ann",
        ),
    )

    @After
    fun stop() {
        watchers.cancel()
        server.close()
    }

    /**
     * Every call builds a new model over the same application context. So two models in one test
     * share the saved alert preferences. The collector is started at once, so alerts begins to
     * fill.
     */
    private fun alertCentre(): AlertsViewModel {
        val client = server.client()
        val diagnostics = SafeDiagnostics(context)
        val auth = SupabaseAuthManager(client, SupabaseConfigurationValidator(), context, diagnostics)
        return AlertsViewModel(
            stand<ChannelDao>("observeAll" to { _ -> channels }),
            stand<ContactDao>("observeAll" to { _ -> flowOf(contacts) }),
            stand<PairingRequestDao>("observeAll" to { _ -> pairings }),
            stand<OutboxMessageDao>("observePending" to { _ -> outbox }),
            stand<RemoteMessagingRepository>(
                "getStatus" to { _ -> flowOf(BackendStatus()) },
                "reconnectBackend" to { _ -> RemoteResult.Success(Unit) },
            ),
            client,
            CallHistoryRepository(client, auth, context),
            AppUpdateManager(context, client, auth, identityManager(context), ExternalActivityGuard(), diagnostics),
            context,
        ).also { model -> watchers.launch { model.alerts.collect {} } }
    }

    /**
     * settle waits for this exact count; only then are the ids read, so a list that is still
     * filling is not compared too early.
     */
    private fun AlertsViewModel.ids(expected: Int): List<String> {
        settle { alerts.value.size == expected }
        return alerts.value.map { it.id }
    }

    /**
     * The same preferences file holds the "dismissed" and "badge_seen" string sets, which the
     * tests read directly to check what was saved.
     */
    private val alertPreferences get() = context.getSharedPreferences("ircomm_alert_center", Context.MODE_PRIVATE)

    @Test
    fun localAlertsCarryTheHomeBadgeIdsAndSortByPriorityThenTime() {
        val model = alertCentre()
        // Warnings (the queued message, then the older connection request) before the unread chat.
        assertEquals(listOf("outbox:o1:3:NET", "pairing:p1", "unread:c1:2"), model.ids(3))
        val unread = model.alerts.value.last()
        assertEquals("chat?channelId=c1", unread.messageRoute)
        assertEquals("2 new messages", unread.detail)
    }

    @Test
    fun dismissedAlertsStayClearedUntilTheirStateMovesOn() {
        val model = alertCentre()
        model.ids(3)
        model.dismiss("unread:c1:2")
        // The unread alert disappears, and the two warnings keep their order.
        assertEquals(listOf("outbox:o1:3:NET", "pairing:p1"), model.ids(2))
        // Kept where the home badge reads it, so a new alert centre hides it too.
        assertTrue("unread:c1:2" in alertPreferences.getStringSet("dismissed", emptySet())!!)
        assertEquals(listOf("outbox:o1:3:NET", "pairing:p1"), alertCentre().ids(2))

        // A third unread message is a new alert.
        channels.value = channels.value.map { if (it.id == "c1") it.copy(unread = 3) else it }
        // Worked example: unread 3 builds "unread:c1:3". That id is not in the dismissed set,
        // which holds only "unread:c1:2", so the alert comes back at the end.
        assertEquals("unread:c1:3", model.ids(3).last())
    }

    @Test
    fun clearAllClearsOnlyWhatWasShown() {
        val model = alertCentre()
        model.ids(3)
        // Only the ids shown at this moment are dismissed. p4, added afterwards, has a new id and
        // is the only alert that appears.
        model.dismissAll(model.alerts.value)
        model.ids(0)
        pairings.value = pairings.value + PairingRequestEntity("p4", "", null, status = "Pending", createdAt = 1_000, direction = "Incoming")
        assertEquals(listOf("pairing:p4"), model.ids(1))
    }

    @Test
    fun readAndBadgeSeenAreRemembered() {
        val model = alertCentre()
        model.ids(3)
        model.markRead("pairing:p1")
        model.markBadgeSeen(model.alerts.value)
        // A new model reads the read set back, which shows markRead saved it and did not only hold
        // it in memory.
        assertEquals(setOf("pairing:p1"), alertCentre().readAlertIds.value)
        assertEquals(
            setOf("outbox:o1:3:NET", "pairing:p1", "unread:c1:2"),
            alertPreferences.getStringSet("badge_seen", emptySet()),
        )
    }

    @Test
    fun missedIncomingCallsBecomeOneAlertEachAboveWarnings() {
        val model = alertCentre()
        // The helper builds a call from the peer to "me", with fixed times 10 and 20.
        fun call(id: String, peer: String, status: CallHistoryStatus, type: CallType = CallType.VOICE, name: String = "") =
            CallHistoryItem(
                callId = id, viewerUserId = "me", callerUserId = peer, calleeUserId = "me", peerUserId = peer,
                peerName = name, callType = type, status = status, createdAt = 10, endedAt = 20,
            )
        // The warning's timestamp 99 is later than the calls' times, yet missed calls still come
        // first.
        val warning = AlertCenterItem("w", "W", "", AlertSeverity.Warning, "alerts", timestamp = 99)
        val built = model.generatedWithCalls(
            listOf(warning),
            listOf(
                call("k1", "user-ann", CallHistoryStatus.MISSED),
                call("k1", "user-ann", CallHistoryStatus.MISSED),
                call("k2", "stranger", CallHistoryStatus.MISSED, CallType.VIDEO),
                call("k3", "user-ann", CallHistoryStatus.CONNECTED),
            ),
            contacts,
            channels.value,
        )
        // The duplicate k1 becomes one alert, and the CONNECTED k3 gives none.
        assertEquals(listOf("missed-call:k1", "missed-call:k2", "w"), built.map { it.id })
        // A known contact's name and direct chat; an unknown caller opens the alert list.
        assertEquals("MISSED CALL · ANN", built[0].title)
        assertEquals("chat?channelId=d1", built[0].messageRoute)
        // "stranger" matches no contact's remoteUserId, so the title falls back to the generic
        // contact name.
        assertEquals("MISSED VIDEO CALL · ANONINCOG CONTACT", built[1].title)
        assertEquals("alerts", built[1].route)
        assertNull(built[1].messageRoute)
    }

    @Test
    fun anAppUpdateLeadsTheListAndReplacesItsOlderCopy() {
        // Version code 7 matches the id of the stale item, "app-update:7".
        val release = AppRelease(versionCode = 7, versionName = "1.7", storagePath = "p", sha256 = "00", sizeBytes = 1)
        val stale = AlertCenterItem("app-update:7", "OLD", "", AlertSeverity.Info, "appUpdates", timestamp = 1)
        val warning = AlertCenterItem("w", "W", "", AlertSeverity.Warning, "alerts", timestamp = 1)
        val built = generatedWithAppUpdate(listOf(warning, stale), release)
        // The older item with the same id is replaced instead of added twice, and the warning
        // stays ahead of it.
        assertEquals(listOf("w", "app-update:7"), built.map { it.id })
        assertEquals("APP UPDATE READY", built[1].title)
        // A null release leaves a list that already holds the update item unchanged.
        assertEquals(built, generatedWithAppUpdate(built, null))
    }

    @Test
    fun crossAppEventsFollowTheAlertPolicy() {
        val model = alertCentre()
        fun event(id: String, source: String, type: String, ref: String? = null, acknowledged: Long? = null) = CrossAppEvent(
            eventId = id, sourceApp = source, destinationApp = "comms", eventType = type, createdAtEpochMs = 5,
            actionPayload = listOfNotNull(ref?.let { "source_event_ref" to it }).toMap(),
            acknowledgedAtEpochMs = acknowledged,
        )
        // Each group SOS item carries a NavSosAlert whose id (e9, e8) matches a nav event's
        // source_event_ref.
        fun groupSos(id: String) = AlertCenterItem(
            "nav-sos:$id", "SOS", "", AlertSeverity.Critical, "alerts", timestamp = 1,
            navSos = NavSosAlert(id, "sos", "red", "ALPHA", category = "medical", createdAt = "", expiresAt = ""),
        )
        val groupAlerts = listOf(groupSos("e9"), groupSos("e8"))
        val events = listOf(
            event("n1", "nav", "sos", ref = "e9"),
            event("n2", "nav", "waypoint"),
            event("n3", "nav", "sos", ref = "e8", acknowledged = 7),
            event("m1", "comms", "direct_message"),
        )

        // The merger is called with the model, the group alerts, the events and the current policy
        // snapshot, and returns the list to show.
        val shown = runBlocking { CrossAppAlertMerger(model)(groupAlerts, events, snapshot(model)) }
        // Nav events stand in for the group SOS they relay, even once acknowledged and no longer
        // shown themselves; a Comms message is not a cross-app alert.
        assertEquals(setOf("cross-app:n1", "cross-app:n2"), shown.map { it.id }.toSet())
        assertEquals("crossAppAlert/n1", shown.first { it.id == "cross-app:n1" }.route)

        // With nav blocked, no cross-app item from nav shows, and the two group SOS alerts are
        // kept instead.
        model.crossAppPolicies.setMode("nav", CrossAppAlertMode.BLOCK)
        val blocked = runBlocking { CrossAppAlertMerger(model)(groupAlerts, events, snapshot(model)) }
        assertEquals(setOf("nav-sos:e9", "nav-sos:e8"), blocked.map { it.id }.toSet())
        // Sets nav back to ALLOW once the blocked case has been checked.
        model.crossAppPolicies.setMode("nav", CrossAppAlertMode.ALLOW)
    }

    /**
     * Reads the modes for nav, evac and survival and the critical-override flag at call time, so
     * it picks up any earlier setMode.
     */
    private fun snapshot(model: AlertsViewModel) = CrossAppPolicySnapshot(
        model.crossAppPolicies.mode("nav"),
        model.crossAppPolicies.mode("evac"),
        model.crossAppPolicies.mode("survival"),
        model.crossAppPolicies.criticalOverrideEnabled(),
    )
}
