/*
 * Drives AppUpdateManager.check and downloadAndInstall against a ReleaseBackend and reads the
 * RemoteResult that comes back. Before each check, a case sets the backend's releases JSON. Every
 * call runs under runBlocking with a 30-second timeout, and the backend server is stopped after
 * each case.
 */
package com.evterio.comm.core.update

import android.app.Application
import com.evterio.comm.domain.repository.RemoteResult
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Which answers of the release RPC mean "update available" for this build (195). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateManagerTest {
    private val backend = ReleaseBackend(RuntimeEnvironment.getApplication())

    @After
    fun stop() = backend.stop()

    /**
     * The 30_000 ms timeout makes a hung call fail the case instead of blocking the run.
     */
    private fun check(manager: AppUpdateManager = backend.updates()) = runBlocking { withTimeout(30_000) { manager.check() } }

    @Test
    fun onlyAReleaseNewerThanThisBuildIsAvailable() {
        // 196 is one above the build number of 195, so it is offered. A release at 195 itself, or
        // an empty array, leaves the build Current.
        backend.releases = backend.release(196)
        val available = (check() as RemoteResult.Success).value as UpdateAction.Available
        assertEquals(196L, available.release.versionCode)
        backend.releases = backend.release(195)
        assertEquals(RemoteResult.Success(UpdateAction.Current), check())
        backend.releases = "[]"
        assertEquals(RemoteResult.Success(UpdateAction.Current), check())
    }

    @Test
    fun unreadableAnswerOrNoSessionFailsRetryably() {
        // A version_code that is a string and not a number cannot be read, and the check reports a
        // retryable failure.
        backend.releases = """[{"version_code":"latest"}]"""
        val broken = check() as RemoteResult.Failure
        assertEquals("UPDATE_CHECK_FAILED", broken.code)
        assertTrue(broken.retryable)

        // The RPC hit count is taken before the signed-out check; an unchanged count afterwards
        // shows that AUTH_REQUIRED came back without the release endpoint being called.
        val calls = backend.rpcCalls.get()
        val signedOut = check(backend.updates(signedIn = false)) as RemoteResult.Failure
        assertEquals("AUTH_REQUIRED", signedOut.code)
        assertTrue(signedOut.retryable)
        assertEquals(calls, backend.rpcCalls.get())
    }

    @Test
    fun installRefusesAReleaseThatIsNotNewer() {
        // A release at 195, equal to the build, is refused as a downgrade and is not retryable.
        val release = AppRelease(195, "0.9.53", "comms-195.apk", "00", sizeBytes = 1)
        val refused = runBlocking { withTimeout(30_000) { backend.updates().downloadAndInstall(release) } } as RemoteResult.Failure
        assertEquals("UPDATE_DOWNGRADE_BLOCKED", refused.code)
        assertFalse(refused.retryable)
    }
}
