/*
 * Runs UpdateCheckWorker.doWork directly, with hand-built WorkerParameters and a real
 * AnonIncogNotificationCenter, against a ReleaseBackend. It then checks both the returned
 * ListenableWorker.Result and the notifications that Robolectric's shadow NotificationManager
 * records. The single case walks a sequence: a new release posts one notification, a repeat check
 * of the same release posts none, and a newer release posts again. Finally, a signed-out manager
 * makes the worker ask for a retry.
 */
package com.evterio.comm.core.update

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.evterio.comm.core.FakeSettingsRepository
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.core.notifications.MessageAlertLedger
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.core.testSupabaseClient
import com.evterio.comm.core.unreached
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import com.evterio.comm.domain.model.Settings
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** How the update worker turns check results into notifications and retries. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckWorkerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val backend = ReleaseBackend(context)

    @After
    fun stop() = backend.stop()

    /**
     * Each run builds a new notification center and worker. The memory of which version was
     * already announced therefore cannot live in these objects alone.
     */
    private fun run(updates: AppUpdateManager): ListenableWorker.Result {
        val diagnostics = SafeDiagnostics(context)
        val notifications = AnonIncogNotificationCenter(
            context, ChatPreferencesStore(context), unreached(), unreached(), unreached(), unreached(),
            diagnostics, SupabaseAuthManager(testSupabaseClient(), SupabaseConfigurationValidator(), context, diagnostics),
            unreached(), MessageAlertLedger(context), FakeSettingsRepository(Settings()),
        )
        // The WorkerFactory returns null because the worker is constructed directly below, not by
        // WorkManager.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executors.newSingleThreadExecutor(), Dispatchers.Default, unreached(),
            object : WorkerFactory() {
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
            },
            unreached(), unreached(),
        )
        // Calls doWork directly, with no WorkManager scheduling, under a 30-second timeout.
        return runBlocking { withTimeout(30_000) { UpdateCheckWorker(context, params, updates, notifications).doWork() } }
    }

    @Test
    fun eachNewVersionIsAnnouncedOnceAndASignedOutCheckRetries() {
        // POST_NOTIFICATIONS is a runtime permission on newer Android versions, so it is granted
        // up front for the notification to be posted.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val updates = backend.updates()
        backend.releases = backend.release(196)
        assertEquals(ListenableWorker.Result.success(), run(updates))
        assertEquals(1, shadowOf(manager).allNotifications.size)

        // Clearing the notifications means the next count shows only what the second run posts.
        manager.cancelAll()
        assertEquals(ListenableWorker.Result.success(), run(updates))
        assertEquals(0, shadowOf(manager).allNotifications.size)

        // 197 is newer than the 196 already announced, so it gets its own notification. The run's
        // result is not checked here.
        backend.releases = backend.release(197)
        run(updates)
        assertEquals(1, shadowOf(manager).allNotifications.size)

        // Without a session the worker returns retry, not failure or success.
        assertEquals(ListenableWorker.Result.retry(), run(backend.updates(signedIn = false)))
    }
}
