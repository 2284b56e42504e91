package com.evterio.comm.jobs.chattools

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.app.MainActivity
import com.evterio.comm.jobs.messaging.MessagingStage
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn

/**
 * J22 from the start: on Ann's open chat with Bob (see [MessagingStage]) a swipe over the message
 * area steps the display mode, Plain to Morse and back, and the chat says which mode it shows.
 */
@RunWith(AppStartRunner::class)
class DisplayModesJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /** A finger dragged across the upper part of the chat, from [fromX] to [toX] (fractions of the width). */
    private fun swipe(fromX: Float, toX: Float) {
        val view = composeRoot(stage.activity.window.decorView)!!.view
        val y = view.height * 0.3f
        val start = SystemClock.uptimeMillis()
        var time = start
        fun send(action: Int, x: Float) {
            time += 16
            MotionEvent.obtain(start, time, action, x * view.width, y, 0).also { view.dispatchTouchEvent(it) }.recycle()
            stage.probe.frames()
        }
        send(MotionEvent.ACTION_DOWN, fromX)
        (1..12).forEach { step -> send(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 12) }
        send(MotionEvent.ACTION_UP, toX)
    }

    @Test
    fun j22_swipesStepTheDisplayMode() {
        stage = MessagingStage(backend).start()
        val channelId = stage.openChatWith(stage.bob)
        // The chat opens as a notification about it opens it.
        stage.controller.newIntent(Intent(stage.application, MainActivity::class.java).putExtra("open_channel_id", channelId))
        stage.probe.frames { "Bob Peer" in stage.probe.labels() || stage.probe.labels().any { "BOBPEER" in it } }
        val morse = "Morse mode: messages show as Morse code"

        // Swiping right on the plain view goes nowhere further: no mode banner.
        swipe(0.15f, 0.9f)
        assertFalse(stage.probe.labels().toString(), stage.probe.labels().any { "mode: messages show" in it })
        swipe(0.9f, 0.15f)
        stage.probe.frames { morse in stage.probe.labels() }
        swipe(0.15f, 0.9f)
        stage.probe.frames { morse !in stage.probe.labels() }
    }

    companion object {
        private lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = BackendStandIn.start()
            System.setProperty("comm.endpoint", backend.url)
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            System.clearProperty("comm.endpoint")
            backend.stop()
        }
    }
}
