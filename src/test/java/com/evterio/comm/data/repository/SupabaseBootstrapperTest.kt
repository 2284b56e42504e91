/*
 * Checks when SupabaseBootstrapper runs a full session restore and when it skips one. A
 * restoration is counted as one "account" entry in the call log of a MessagingFixture. The first
 * test drives start() through a failed restore, a successful one, a forced start and a clock jump
 * past 30 seconds. The second test calls resumeForeground before and after a successful restore.
 * The fixture is built with each test instance and closed after each test.
 */
package com.evterio.comm.data.repository

import android.app.Application
import com.evterio.comm.domain.repository.RemoteResult
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** When [SupabaseBootstrapper] restores the backend session and when it only resumes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupabaseBootstrapperTest {
    private val f = MessagingFixture(RuntimeEnvironment.getApplication())

    private val bootstrapper = SupabaseBootstrapper(f.repository, f.pushTokens, f.realtime, f.multiDevice)

    @After fun tearDown() = f.close()

    /**
     * Counts over the whole call log, so the count only grows unless the log is cleared.
     * Comparisons are therefore made against saved counts such as afterSuccess and forced.
     */
    private fun restorations() = f.calls.count { it == "account" }

    @Test fun `a failed restore is retried at once, a successful one holds for 30 seconds unless forced`() = runBlocking {
        f.account = RemoteResult.Failure("NETWORK", "offline")
        bootstrapper.start()
        bootstrapper.start()
        // Two starts after failures give two restorations, so a failure leaves no hold-off window.
        assertEquals(2, restorations())

        f.account = RemoteResult.Success(MessagingFixture.USER)
        bootstrapper.start()
        val afterSuccess = restorations()
        bootstrapper.start()
        assertEquals(afterSuccess, restorations())

        bootstrapper.start(forceRecovery = true)
        assertEquals(true, restorations() > afterSuccess)

        val forced = restorations()
        // The Robolectric shadow clock moves 31 s forward, one second past the 30-second hold. An
        // unforced start must then restore again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        bootstrapper.start()
        assertEquals(true, restorations() > forced)
    }

    @Test fun `resuming before any successful start restores in full, afterwards it only reconnects`() = runBlocking {
        bootstrapper.resumeForeground()
        val restored = restorations()
        assertEquals(true, restored > 0)

        // Clearing the log lets the next assertion compare the exact call list. That list holds
        // only the realtime "connect" and no restore.
        f.calls.clear()
        bootstrapper.resumeForeground()
        assertEquals(0, restorations())
        assertEquals(listOf("connect"), f.calls)
    }
}
