package com.evterio.comm.core.security

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Tracks short-lived, user-initiated external Activities: after [begin], [isExpected] stays true
 * until [complete] is called or the timeout elapses.
 */
@Singleton
class ExternalActivityGuard @Inject constructor() {
    private val expectedUntilElapsedRealtime = AtomicLong(0)

    fun begin(timeoutMillis: Long = 10 * 60_000) {
        // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes never shift
        // the window. The default is 600,000 ms.
        expectedUntilElapsedRealtime.set(SystemClock.elapsedRealtime() + timeoutMillis)
    }

    fun isExpected(): Boolean = expectedUntilElapsedRealtime.get() > SystemClock.elapsedRealtime()

    fun complete() {
        // Zero is always in the past, so isExpected returns false at once.
        expectedUntilElapsedRealtime.set(0)
    }
}
