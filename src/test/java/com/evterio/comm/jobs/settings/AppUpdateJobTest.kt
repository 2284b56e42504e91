package com.evterio.comm.jobs.settings

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.update.UpdateCheckWorker
import com.evterio.comm.feature.settings.SettingsViewModel
import com.evterio.comm.jobs.StandInServerRule
import java.security.MessageDigest
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.backend.obj
import standin.backend.with

/**
 * A release published on the stand-in (its row and its file) is announced by the update
 * worker, offered on Settings → APP UPDATES, downloaded, and judged by the app's own checks: a
 * file that does not match the published hash is refused, and so is one that is not an Android
 * package.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppUpdateJobTest {
    @Test
    fun anUpdateIsOfferedDownloadedAndJudgedByTheAppsOwnChecks() {
        val backend = server.backend
        val app = SettingsApp(backend, "update.tester@mail.example")
        shadowOf(app.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.tap("Settings")
        app.waitFor("the hub") { "SETTINGS" in app.labels() }
        app.tap("CHECK FOR UPDATES")
        app.waitFor("no release yet") { "You’re up to date" in app.labels() }

        // A release is published, its row carrying a mistyped hash. The file is not an Android package.
        val file = "AnonIncog Comms 0.9.54 (not an Android package)".toByteArray()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
        backend.storage.put("anonincog-comms-updates", "releases/comms-196.apk", file, "application/vnd.android.package-archive")
        backend.db.insert("anonincog_comms_releases", obj("version_code" to 196, "version_name" to "0.9.54",
            "storage_path" to "releases/comms-196.apk", "sha256" to sha256.reversed(), "signer_sha256" to "", "size_bytes" to file.size,
            "release_notes" to "Faster sync after reconnecting", "mandatory" to false))

        // The worker, as the app schedules it, finds it and announces it.
        UpdateCheckWorker.enqueueNow(app.application)
        val manager = app.application.getSystemService(NotificationManager::class.java)!!
        app.waitFor("update notification") {
            // Said again until WorkManager, which starts listening on its own thread, has heard it.
            app.announceNetwork()
            shadowOf(manager).allNotifications.any { n ->
                listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { n.extras.getCharSequence(it)?.contains("0.9.54") == true }
            }
        }

        app.tap("CHECK FOR UPDATES")
        app.waitFor("release offered") { "Version 0.9.54 is ready" in app.labels() && "UPDATE TO 0.9.54" in app.labels() }
        assertTrue("Faster sync after reconnecting" in app.labels())
        // Downloaded, and refused by the hash check.
        app.tap("UPDATE TO 0.9.54")
        app.waitFor("hash refused") { "Update download could not be verified" in app.labels() }

        // The row corrected: the hash now matches, and the package check refuses the file. (The
        // screen offers the release it knows until it checks again; the check is the one its
        // button runs when no release is known.)
        backend.db.update("anonincog_comms_releases", { true }) { it.with("sha256" to sha256) }
        app.screenModel(SettingsViewModel::class.java)!!.checkForUpdates()
        app.waitFor("release offered again") { "Version 0.9.54 is ready" in app.labels() }
        app.tap("UPDATE TO 0.9.54")
        app.waitFor("install refused") { "The downloaded update is not a valid Android package" in app.labels() }
        assertTrue(backend.requests.any { "anonincog-comms-updates/releases/comms-196.apk -> 200" in it })
        app.close()
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }
}
