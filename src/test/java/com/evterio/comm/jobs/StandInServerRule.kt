package com.evterio.comm.jobs

import org.junit.rules.ExternalResource
import standin.backend.BackendStandIn

/**
 * The backend stand-in a test class runs against, as a class rule:
 * `companion object { @ClassRule @JvmField val server = StandInServerRule() }`.
 * It starts before the class's @BeforeClass methods and first test, so before Robolectric creates
 * the application, which reads `comm.endpoint` when its component builds the Supabase client;
 * after the class the setting is cleared and the server stopped.
 */
class StandInServerRule : ExternalResource() {
    lateinit var backend: BackendStandIn
        private set

    override fun before() {
        backend = BackendStandIn.start()
        System.setProperty("comm.endpoint", backend.url)
    }

    override fun after() {
        System.clearProperty("comm.endpoint")
        backend.stop()
    }
}
