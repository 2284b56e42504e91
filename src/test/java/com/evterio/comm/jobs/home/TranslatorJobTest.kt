package com.evterio.comm.jobs.home

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.home.HomeTranslatorViewModel
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn

/**
 * J50 the translator widget, through the translation edge function.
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
