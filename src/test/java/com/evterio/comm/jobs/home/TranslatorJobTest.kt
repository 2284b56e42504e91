package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.home.HomeTranslatorViewModel
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The translator widget, through the translation edge function.
 * Alone in its class: the account must be the process's first start for the app's own session
 * check (SupabaseAuthManager.ensureAuthenticated) to pass (see HomeJobsApp).
 */
@RunWith(AppStartRunner::class)
class TranslatorJobTest {
    private lateinit var app: HomeJobsApp

    @After
    fun close() {
        if (::app.isInitialized) app.close()
    }

    @Test
    fun j50TheTranslatorWidgetTranslatesThroughTheEdgeFunction() {
        app = HomeJobsApp(backend, "TRANSLATE")
        val translator = app.viewModel<HomeTranslatorViewModel>()
        translator.translate("Hello friend", "Spanish")
        app.settle { !translator.busy.value }
        assertNull(translator.error.value)
        assertEquals("Hola amigo", translator.result.value)
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
