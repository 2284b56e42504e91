package com.evterio.comm.jobs.chattools

import com.evterio.comm.jobs.StandInServerRule
import android.app.Activity
import com.evterio.comm.app.AppStartRunner
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * From the start: a screenshot taken while Ann's chat with Bob is open (see [ChatWithBob])
 * is noticed in the chat; once she has left the chat, a screenshot is no longer its business.
 * The system's screen-capture observer of the activity stands for the phone taking the picture.
 */
@RunWith(AppStartRunner::class)
class ScreenshotNoticeJobTest {
    @get:Rule val chat = ChatWithBob(backend)
    private val stage get() = chat.stage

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
        val said = "see you at the hut"
        stage.bob.send(chat.conversation, said)
        chat.showChat { stage.probe.labels().any { said in it } }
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
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
