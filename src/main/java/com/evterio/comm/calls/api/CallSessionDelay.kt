/*
 * Suspends for the given milliseconds through kotlinx delay, as a function value.
 */
package com.evterio.comm.calls.api

import kotlinx.coroutines.delay

private class CallSessionDelay : suspend (Long) -> Unit {
    override suspend operator fun invoke(millis: Long) = delay(millis)
}
