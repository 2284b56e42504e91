package com.evterio.comm.jobs.chattools

import android.app.Activity
import android.content.Intent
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
 * J24 from the start: a screenshot taken while Ann's chat with Bob is open (see [MessagingStage])
 * is noticed in the chat; once she has left the chat, a screenshot is no longer its business.
 * The system's screen-capture observer of the activity stands for the phone taking the picture.
 */
@RunWith(AppStartRunner::class)
class ScreenshotNoticeJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    /** What the system does on a screenshot: it tells the activity's registered capture observer. */
    private fun screenshot() {
        val handler = Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler").apply { isAccessible = true }.get(stage.activity)
            ?: return
        val observer = handler.javaClass.getDeclaredField("mObserver").apply { isAccessible = true }.get(handler)
        observer.javaClass.getMethod("onScreenCaptured").apply { isAccessible = true }.invoke(observer)
        stage.probe.frames()
    }

    @Test
    fun j24_screenshotInTheChatIsNoticed() {
        stage = MessagingStage(backend).start()
        val channelId = stage.openChatWith(stage.bob)
        val said = "see you at the hut"
        stage.bob.send(stage.conversationWith(stage.bob), said)
        stage.controller.newIntent(Intent(stage.application, MainActivity::class.java).putExtra("open_channel_id", channelId))
        stage.probe.frames { stage.probe.labels().any { said in it } }
        val notice = "Screenshot taken in this chat"
        assertFalse(notice in stage.probe.labels())

        screenshot()
        stage.probe.frames { notice in stage.probe.labels() }

        // She leaves the chat; a later screenshot is not reported anywhere.
        stage.activity.onBackPressedDispatcher.onBackPressed()
        stage.probe.frames { notice !in stage.probe.labels() }
        screenshot()
        assertFalse(notice in stage.probe.labels())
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
