/*
 * Tests SupabaseMessagingRepository against a MessagingFixture. Each test replaces the fixture's
 * send, register, account or sync answers and then checks the results. It reads back the fixture's
 * call log, the outbox rows in the Room DAO and the first value of the repository's status flow.
 * The sending tests start from f.registeredIdentity(), while the registration tests start from an
 * identity that is not registered. The areas covered are outbox backoff and parking, repair of a
 * rejected send, session replacement, device registration and the order of reconnect errors.
 */
package com.evterio.comm.data.repository

import android.app.Application
import com.evterio.comm.domain.model.RealtimeState
import com.evterio.comm.domain.repository.RemoteResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Outbox draining, send repair and session restoration of [SupabaseMessagingRepository]. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupabaseMessagingRepositoryTest {
    private val f = MessagingFixture(RuntimeEnvironment.getApplication())

    @After fun tearDown() = f.close()

    /**
     * The cast throws ClassCastException right away if a Success comes back, which fails the test
     * at that point.
     */
    private fun RemoteResult<*>.failure() = this as RemoteResult.Failure

    @Test fun `outbox drain backs off retryable sends and parks the first permanent failure`() = runBlocking {
        f.registeredIdentity()
        // The createdAt values 1 to 4 set the queue order, so m-retry and m-capped are sent before
        // m-bad and m-ok.
        f.queue("m-retry", attempts = 3, createdAt = 1)
        f.queue("m-capped", attempts = 20, createdAt = 2)
        f.queue("m-bad", createdAt = 3)
        f.queue("m-ok", createdAt = 4)
        // Saves the fixture's default sender, so m-ok still goes through it while every other id
        // gets a scripted failure.
        val sendOk = f.send
        f.send = { id ->
            when (id) {
                "m-bad" -> RemoteResult.Failure("PAYLOAD_INVALID", "bad payload", retryable = false)
                "m-ok" -> sendOk(id)
                else -> RemoteResult.Failure("NETWORK", "offline", retryable = true)
            }
        }
        // These readings bracket the drain in time. Any nextAttemptAt computed from the wall clock
        // during the drain must fall between before and after plus the delay.
        val before = System.currentTimeMillis()
        val result = f.repository.syncPendingOutbox().failure()
        val after = System.currentTimeMillis()

        // The non-retryable failure is reported even though retryable ones came first.
        assertEquals("PAYLOAD_INVALID", result.code)
        val outbox = f.db.outboxDao()
        assertNull(outbox.getForMessage("m-ok"))
        assertTrue(outbox.getForMessage("m-bad")!!.permanentFailure)
        // 30 s x 2^attempts, with the exponent stopping at 8.
        val retry = outbox.getForMessage("m-retry")!!
        assertEquals(4, retry.attempts)
        // Worked example: the old attempt count of 3 gives 30_000 × 2^3 = 240_000 ms, while the
        // stored count rises to 4.
        assertTrue(retry.nextAttemptAt in before + 240_000L..after + 240_000L)
        // With 20 attempts the exponent stops at 8, so the delay is 30_000 × 256 = 7_680_000 ms,
        // not 30_000 × 2^20.
        assertTrue(outbox.getForMessage("m-capped")!!.nextAttemptAt in before + 7_680_000L..after + 7_680_000L)
        // Only the two retryable rows stay pending. m-ok has left the outbox, and m-bad is marked
        // permanent and drops out of pending().
        assertEquals(listOf("m-retry", "m-capped"), outbox.pending().map { it.messageId })
        // The permanent failure's code is also recorded as the category of the status flow's last
        // diagnostic.
        assertEquals("PAYLOAD_INVALID", f.repository.status.first().lastDiagnostic?.category)
    }

    @Test fun `outbox drain succeeds only once nothing is left queued`() = runBlocking {
        f.registeredIdentity()
        f.queue("m1")
        f.queue("m2")
        // The Success value is the number of rows drained, 2 here.
        assertEquals(RemoteResult.Success(2), f.repository.syncPendingOutbox())

        // A row the server did not take off the queue keeps the drain retrying.
        f.queue("m3")
        // This sender returns success but, unlike the default sender, m3 stays queued. The drain
        // therefore ends in a retryable wait instead of Success.
        f.send = { RemoteResult.Success("remote-$it") }
        assertEquals("OUTBOX_RETRY_WAIT", f.repository.syncPendingOutbox().failure().code)
    }

    @Test fun `a rejected delivery address is repaired and retried before the message waits, still queued`() = runBlocking {
        f.registeredIdentity()
        // Every attempt, including those made during repair, is rejected at the DEVICE_FETCH
        // stage. So the repair never succeeds and the result shows what happens after repair runs
        // out.
        f.send = { RemoteResult.Failure("REMOTE_REJECTED", "rejected", retryable = false, stage = "DEVICE_FETCH") }

        val result = f.repository.sendEncryptedMessage("m1").failure()

        // A non-retryable rejection comes back as a retryable pending code, so the message stays
        // queued for a later drain.
        assertEquals("RECIPIENT_DEVICE_SYNC_PENDING", result.code)
        assertTrue(result.retryable)
        // Own device repaired and graph refreshed, then the delivery graph refreshed once more.
        assertEquals(3, f.calls.count { it == "send:m1" })
        assertEquals(2, f.calls.count { it == "contacts" })
        assertEquals(2, f.calls.count { it == "conversations" })
    }

    @Test fun `a replaced session signs this device out and is never retried`() = runBlocking {
        f.registeredIdentity()
        f.queue("m1")
        // The failure comes in marked retryable, yet the repository must report it as not
        // retryable.
        f.send = { RemoteResult.Failure("SESSION_REPLACED", "replaced", retryable = true) }

        val result = f.repository.syncPendingOutbox().failure()

        assertEquals("SESSION_REPLACED", result.code)
        assertFalse(result.retryable)
        // The exact call order is checked: one send, then a realtime disconnect, then sign-out,
        // with no second send of m1.
        assertEquals(listOf("send:m1", "disconnect", "signOut"), f.calls)
        assertTrue(f.db.outboxDao().pending().isEmpty())
        // The status flow's lastError carries the same message that the failure returns.
        assertEquals(result.message, f.repository.status.first().lastError)
    }

    @Test fun `a device rejected at registration gets one fresh installation id and counts as registered after`() = runBlocking {
        val first = f.identity.getOrCreate()
        assertFalse(f.repository.status.first().deviceRegistered)
        // Only the first installation id is rejected, and any other id registers. So exactly one
        // rotation, and then success, is expected.
        f.register = { identity ->
            if (identity.deviceId == first.deviceId) {
                RemoteResult.Failure("REMOTE_REJECTED", "rejected", retryable = false, stage = "DEVICE_REGISTER")
            } else {
                RemoteResult.Success(f.device(identity.deviceId))
            }
        }

        assertEquals(RemoteResult.Success(Unit), f.repository.registerDevice())

        val registrations = f.calls.filter { it.startsWith("register:") }
        assertEquals(2, registrations.size)
        // The two register entries differ, which shows the second attempt used a newly created
        // device id.
        assertNotEquals(registrations[0], registrations[1])
        assertTrue("connect" in f.calls)
        val status = f.repository.status.first()
        // After the rotation, status reports registered, profile synced and authenticated, and the
        // remote user id comes from the fixture's USER.
        assertTrue(status.deviceRegistered && status.profileSynced && status.authenticated)
        assertEquals(MessagingFixture.USER, status.remoteUserId)
    }

    @Test fun `a device the server already lists as trusted is used instead of rotating`() = runBlocking {
        val identity = f.identity.getOrCreate()
        f.register = { RemoteResult.Failure("REMOTE_REJECTED", "rejected", retryable = false, stage = "DEVICE_REGISTER") }
        // The server lists the current device id as trusted. The rejection is then accepted with
        // one register call, and the stored device id stays the same.
        f.trustedDevices = listOf(f.device(identity.deviceId))

        assertEquals(RemoteResult.Success(Unit), f.repository.registerDevice())
        assertEquals(listOf("register:${identity.deviceId}"), f.calls.filter { it.startsWith("register:") })
        assertEquals(identity.deviceId, f.identity.getOrCreate().deviceId)
    }

    @Test fun `reconnect reports the first failing step and a realtime failure only when every sync passed`() = runBlocking {
        f.pairingSync = RemoteResult.Failure("PAIRING_SYNC", "pairing down")
        f.contactSync = RemoteResult.Failure("CONTACT_SYNC", "contacts down")
        f.realtimeAfterConnect = RealtimeState.Failed
        // Pairing sync, contact sync and realtime all fail here. The pairing code is returned
        // because it is the first failing step.
        assertEquals("PAIRING_SYNC", f.repository.reconnectBackend().failure().code)

        f.pairingSync = RemoteResult.Success(Unit)
        f.contactSync = RemoteResult.Success(Unit)
        val realtime = f.repository.reconnectBackend().failure()
        assertEquals("REALTIME_FAILED", realtime.code)
        // A failed realtime socket is reported as retryable once every sync has passed.
        assertTrue(realtime.retryable)

        // A still-connecting socket is not a failure; the tracked error clears with the success.
        f.realtimeAfterConnect = RealtimeState.Connecting
        assertEquals(RemoteResult.Success(Unit), f.repository.reconnectBackend())
        assertNull(f.repository.status.first().lastError)

        f.calls.clear()
        f.account = RemoteResult.Failure("AUTH_FAILED", "no account", retryable = false)
        assertEquals("AUTH_FAILED", f.repository.reconnectBackend().failure().code)
        // When the account lookup fails, reconnect disconnects first and stops after "account",
        // running no sync and no connect.
        assertEquals(listOf("disconnect", "account"), f.calls)
    }
}
