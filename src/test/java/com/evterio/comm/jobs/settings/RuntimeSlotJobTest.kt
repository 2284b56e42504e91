package com.evterio.comm.jobs.settings

import android.content.Intent
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.app.MainActivity
import com.evterio.comm.jobs.StandInServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.backend.obj

/**
 * This account's private feature flags and a shared server-driven slot, published on the
 * stand-in while the app runs; the realtime insert makes the app refresh, the slot's screen shows
 * its blocks, keeps only the buttons whose route is on the app's allow-list, and a flag that needs
 * a newer app stays off.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RuntimeSlotJobTest {
    @Test
    fun remoteFlagsAndAServerDrivenSlotReachTheRunningApp() {
        val backend = server.backend
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("open_destination", "runtime/field_notice")
        val app = SettingsApp(backend, "runtime.tester@mail.example", intent, landed = { "Unlock" !in it && "ANONINCOG ACCOUNT" !in it },
            registered = true)
        val runtime = app.application.liveRuntime
        assertEquals(1, runtime.photoLimit())

        // This account's private flags (one of them for a newer app), then a shared slot whose
        // realtime insert makes the app refresh.
        listOf(Triple("vc185_features", obj(), 190), Triple("vc185_multi_photo", obj("photo_limit" to 6), 190),
            Triple("vc185_translation", obj(), 300)).forEach { (key, config, minVersion) ->
            backend.db.insert("comms_feature_runtime_v1", obj("user_id" to app.userId, "app_id" to "com.evterio.comm", "feature_key" to key,
                "enabled" to true, "min_version_code" to minVersion, "config" to config, "platforms" to listOf("android")))
        }
        backend.db.insert("app_runtime_features", obj("app_id" to "com.evterio.comm", "feature_key" to "field_notice", "enabled" to true,
            "min_version_code" to 150, "platforms" to listOf("android", "web"), "config" to obj("blocks" to listOf(
                obj("type" to "notice", "title" to "Maintenance tonight", "body" to "Messages may arrive late between 02:00 and 03:00."),
                obj("type" to "button", "label" to "SEND US FEEDBACK", "route" to "feedback"),
                obj("type" to "button", "label" to "OPEN ELSEWHERE", "route" to "https://example.invalid/"),
            ))))
        app.waitFor("the slot") { "Maintenance tonight" in app.labels() }
        assertTrue("SEND US FEEDBACK" in app.labels())
        assertFalse("OPEN ELSEWHERE" in app.labels())
        app.waitFor("private flags") { runtime.supported("vc185_multi_photo") }
        assertEquals(6, runtime.photoLimit())
        assertFalse(runtime.supported("vc185_translation"))

        app.tap("SEND US FEEDBACK")
        app.waitFor("the feedback screen") { "SEND FEEDBACK" in app.labels() }
        app.close()
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }
}
