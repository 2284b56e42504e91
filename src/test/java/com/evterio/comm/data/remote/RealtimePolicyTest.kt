/*
 * Pins four realtime rules. RealtimeEventDeduplicator accepts a key only while it is not among the
 * last capacity keys it accepted. RealtimeMessageSyncGate always lets an event with an id through
 * and rate-limits events without one. RealtimeFailurePolicy asks for a token refresh only for auth
 * failures within the first six throwables of a cause chain. OnlineSessionPolicy treats a session
 * as fresh only with more than two minutes left. Every case passes fixed times, so no clock is
 * involved.
 */
package com.evterio.comm.data.remote

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Realtime events may repeat and the socket may fail; these rules decide what reaches a sync. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RealtimePolicyTest {
    @Test fun `a repeated event is dropped until it falls out of the window of recent keys`() {
        val dedup = RealtimeEventDeduplicator(capacity = 2)
        // With capacity 2, the window after a and b is [a, b]. Accepting c evicts a, so a is
        // accepted again, and the window becomes [c, a], which rejects c.
        assertEquals(listOf(true, false, true), listOf("a", "a", "b").map(dedup::accept))
        assertTrue(dedup.accept("c"))
        assertTrue("oldest key was evicted", dedup.accept("a"))
        assertFalse(dedup.accept("c"))
    }

    @Test fun `a message event always syncs, events without an id are throttled from the last allowed one`() {
        val gate = RealtimeMessageSyncGate(minFallbackGapMs = 1_500L)
        assertTrue(gate.shouldSync(null, 10_000L))
        // A blank id counts as no id. 11_000 is only 1_000 ms after the last allowed fallback at
        // 10_000, which is under the 1_500 gap.
        assertFalse(gate.shouldSync(" ", 11_000L))
        assertTrue(gate.shouldSync("m1", 11_000L))
        // 11_500 is exactly 1_500 after 10_000 and is allowed, so the gap is inclusive and the m1
        // sync did not restart it. 12_999 is 1_499 after 11_500 and is refused.
        assertTrue(gate.shouldSync(null, 11_500L))
        assertFalse(gate.shouldSync(null, 12_999L))
    }

    @Test fun `only auth failures anywhere in the first six causes ask for a token refresh`() {
        // Wraps last in depth-1 RuntimeExceptions, so last becomes the depth-th throwable. With
        // depth 6 it is inside the limit; with depth 7 it is past it.
        fun chain(depth: Int, last: Throwable): Throwable =
            (1 until depth).fold(last) { cause, _ -> RuntimeException("wrapped", cause) }
        // The auth marker can sit in the outermost throwable itself.
        assertTrue(RealtimeFailurePolicy.requiresAuthRefresh(IllegalStateException("InvalidJWTToken")))
        assertTrue(RealtimeFailurePolicy.requiresAuthRefresh(chain(6, RuntimeException("HTTP 403"))))
        assertFalse(RealtimeFailurePolicy.requiresAuthRefresh(chain(7, RuntimeException("HTTP 401"))))
        // A chain with no auth text never asks for a refresh.
        assertFalse(RealtimeFailurePolicy.requiresAuthRefresh(RuntimeException("socket closed", RuntimeException("reset"))))
    }

    @Test fun `a session counts as online only with more than two minutes left`() {
        // Units are seconds: 880 leaves 120 seconds, which is not fresh, and 879 leaves 121, which
        // is. A null expiry is never fresh.
        assertFalse(OnlineSessionPolicy.isFresh(null, 0L))
        assertFalse(OnlineSessionPolicy.isFresh(1_000L, 880L))
        assertTrue(OnlineSessionPolicy.isFresh(1_000L, 879L))
    }
}
