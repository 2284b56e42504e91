/*
 * Checks MessageAlertLedger.show, which runs a post callback and hands it a freshness flag. Per
 * the tests, an event counts as alerted for an owner only after the callback returns true, and
 * that record outlives the instance because a new one on the same context reads it.
 */
package com.evterio.comm.core.notifications

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageAlertLedgerTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /** Runs one show and returns the freshness it was handed, or null when nothing was posted. */
    private fun MessageAlertLedger.freshness(owner: String, eventId: String, shown: Boolean = true): Boolean? {
        // This stays null if show never runs the callback.
        var seen: Boolean? = null
        // The callback records the freshness it receives and returns shown as the outcome of the
        // post.
        show(owner, eventId) { fresh -> seen = fresh; shown }
        return seen
    }

    @Test
    fun eachEventAlertsOncePerAccountEvenAcrossRestarts() {
        val ledger = MessageAlertLedger(context)
        assertEquals(true, ledger.freshness("user-1", "event-1"))
        assertEquals(false, ledger.freshness("user-1", "event-1"))
        // A different owner with the same event id is fresh again, so the record is keyed by owner
        // and event together.
        assertEquals(true, ledger.freshness("user-2", "event-1"))
        // A new process reads the same durable record.
        assertEquals(false, MessageAlertLedger(context).freshness("user-1", "event-1"))
    }

    @Test
    fun aPostThatFailsLeavesTheEventFresh() {
        val ledger = MessageAlertLedger(context)
        // A callback that returns false leaves the event fresh for the next try. So does one that
        // throws, whose exception runCatching absorbs.
        assertEquals(true, ledger.freshness("user-1", "event-2", shown = false))
        assertEquals(true, ledger.freshness("user-1", "event-2"))
        runCatching { ledger.show("user-1", "event-3") { throw IllegalStateException("notify failed") } }
        assertEquals(true, ledger.freshness("user-1", "event-3"))
    }

    @Test
    fun blankOwnerOrEventNeverPosts() {
        val ledger = MessageAlertLedger(context)
        // An empty owner or a whitespace-only event id makes show return false. The event-4 call
        // confirms that a normal post returns true.
        assertFalse(ledger.show("", "event-1") { true })
        assertFalse(ledger.show("user-1", " ") { true })
        assertTrue(ledger.show("user-1", "event-4") { true })
    }
}
