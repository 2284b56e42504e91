package com.evterio.comm.jobs.chattools

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * From the start: on Ann's open chat with Bob (see [ChatWithBob]) a swipe over the message
 * area steps the display mode, Plain to Morse and back, and the chat says which mode it shows.
 */
@RunWith(AppStartRunner::class)
class DisplayModesJobTest {
    @get:Rule val chat = ChatWithBob(backend)
    private val stage get() = chat.stage

    /** A finger dragged across the upper part of the chat, from [fromX] to [toX] (fractions of the width). */
    private fun swipe(fromX: Float, toX: Float) = chat.touch((0..12).map { step -> fromX + (toX - fromX) * step / 12 to 0.3f })

    @Test
    fun j22_swipesStepTheDisplayMode() {
        // The chat opens as a notification about it opens it.
        chat.showChat { "Bob Peer" in stage.probe.labels() || stage.probe.labels().any { "BOBPEER" in it } }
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
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
