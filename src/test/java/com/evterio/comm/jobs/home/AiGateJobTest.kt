package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.chat.ChatAiViewModel
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Quick AI and the AI chat: the AI gate stays shut for an account not entitled.
 * Alone in its class: the account must be the process's first start for the app's own session
 * check (SupabaseAuthManager.ensureAuthenticated) to pass (see HomeJobsApp).
 */
@RunWith(AppStartRunner::class)
class AiGateJobTest {
    private lateinit var app: HomeJobsApp

    @After
    fun close() {
        if (::app.isInitialized) app.close()
    }

    @Test
    fun j53j57QuickAiAndTheAiChatStayShutWhenNotEntitled() {
        app = HomeJobsApp(backend, "AICHAT")
        val ai = app.viewModel<ChatAiViewModel>()
        app.settle { ai.state.value.checked }
        assertFalse(ai.state.value.entitled)
        ai.open()
        app.settle { ai.state.value.checked }
        assertFalse(ai.state.value.open)
        ai.send("What is on my calendar?")
        assertTrue("nothing is sent without access", ai.state.value.messages.none { it.text == "What is on my calendar?" })
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
