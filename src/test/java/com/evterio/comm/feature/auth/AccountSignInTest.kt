/*
 * Drives InRangeAccountViewModel against a StandInServer. Auth endpoint answers are scripted by
 * path, and the test reads back the recorded requests and the model's ui state. Actions run
 * asynchronously, so each test calls settled before checking. settled waits until busy clears. The
 * tests cover wrong-password recovery and email normalising, rate limiting, a clean sign-in,
 * account creation, rejection of a bad email-link address and automatic setup for a trusted admin
 * address.
 */
package com.evterio.comm.feature.auth

import android.content.Context
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import com.evterio.comm.feature.settings.StandInServer
import com.evterio.comm.feature.settings.authErrorJson
import com.evterio.comm.feature.settings.sessionJson
import com.evterio.comm.feature.settings.settle
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Signing in to and creating the AnonIncog account: what is sent, and what the user is told. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountSignInTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    /**
     * The model wraps a real SupabaseAuthManager over the server's client, so every request passes
     * through the real client before it is recorded.
     */
    private val model = InRangeAccountViewModel(
        SupabaseAuthManager(server.client(), SupabaseConfigurationValidator(), context, SafeDiagnostics(context)),
    )

    @After
    fun stop() = server.close()

    /**
     * busy going false marks the end of the last action; the ui state is only checked after that.
     */
    private fun settled() = settle { !model.ui.value.busy }

    @Test
    fun wrongPasswordOffersRecoveryAndSendsTheNormalisedEmail() {
        // A 400 answer with invalid_credentials is the case that offers recovery.
        server.answers["/auth/v1/token"] = 400 to authErrorJson("invalid_credentials", "Invalid login credentials")
        model.signIn("  Ann@Mail.Example ", " pass word ")
        settled()
        assertEquals(
            "This email is not set up here yet, or the password is different. Recover access by email or set up this account once.",
            model.ui.value.error,
        )
        assertTrue(model.ui.value.recoveryAvailable)
        val sent = server.authCalls("token").single().json
        assertEquals("ann@mail.example", sent["email"]?.jsonPrimitive?.content)
        // The password goes as typed, spaces included.
        assertEquals(" pass word ", sent["password"]?.jsonPrimitive?.content)
        // Only trusted admin emails go on to set the account up.
        assertTrue(server.authCalls("signup").isEmpty())
    }

    @Test
    fun otherSignInErrorsOfferNoRecovery() {
        // A 429 rate-limit error maps to a wait message, and recovery stays unavailable.
        server.answers["/auth/v1/token"] = 429 to authErrorJson("over_request_rate_limit", "Request rate limit reached")
        model.signIn("ann@mail.example", "secret-1")
        settled()
        assertEquals("Too many attempts. Wait a minute, then try again.", model.ui.value.error)
        assertFalse(model.ui.value.recoveryAvailable)
    }

    @Test
    fun signInWithASessionClearsEveryMessage() {
        server.answers["/auth/v1/token"] = 200 to sessionJson()
        model.signIn("ann@mail.example", "secret-1")
        settled()
        assertNull(model.ui.value.error)
        assertNull(model.ui.value.success)
    }

    @Test
    fun creatingAnAccountTellsWhetherItIsReadyOrExists() {
        server.answers["/auth/v1/signup"] = 200 to sessionJson()
        model.createAccount("ann@mail.example", "secret-12", "ANN", "Ann")
        settled()
        assertEquals("Account ready. Signing you in…", model.ui.value.success)
        // The callsign goes as sign-up metadata under "data".
        val data = server.authCalls("signup").single().json["data"]!!.jsonObject
        assertEquals("ANN", data["callsign"]?.jsonPrimitive?.content)

        // The second create call runs on the same model. Its error must replace the earlier
        // success, and success is cleared.
        server.answers["/auth/v1/signup"] = 400 to authErrorJson("user_already_exists", "User already registered")
        model.createAccount("ann@mail.example", "secret-12", "ANN", "Ann")
        settled()
        assertEquals("That account already exists. Choose Sign in instead.", model.ui.value.error)
        assertNull(model.ui.value.success)
    }

    @Test
    fun anEmailLinkNeedsAnAddress() {
        // Without an "@" the address is rejected locally, so no request reaches the server.
        model.emailSignInLink("ann.mail.example")
        settled()
        assertEquals("Enter a valid email address", model.ui.value.error)
        assertTrue(server.calls.isEmpty())
    }

    @Test
    fun aTrustedAdminWithoutAPasswordGetsTheAccountSetUpAndALink() {
        // The scripted path: the password sign-in fails, sign-up reports the user already exists,
        // and the OTP request succeeds. The model then sends the access link.
        server.answers["/auth/v1/token"] = 400 to authErrorJson("invalid_credentials", "Invalid login credentials")
        server.answers["/auth/v1/signup"] = 400 to authErrorJson("user_already_exists", "User already registered")
        server.answers["/auth/v1/otp"] = 200 to "{}"
        model.signIn("Admin.One@mail.example", "secret-1")
        settled()
        assertEquals(
            "Admin access link sent automatically. Open it once on this phone; future launches sign in directly.",
            model.ui.value.success,
        )
        // The callsign and name come from the address: letters and digits, upper-cased.
        val data = server.authCalls("signup").single().json["data"]!!.jsonObject
        assertEquals("ADMINONE", data["callsign"]?.jsonPrimitive?.content)
        assertEquals("Admin one", data["display_name"]?.jsonPrimitive?.content)
        // Exactly one OTP request is sent, which is the link the success message announces.
        assertEquals(1, server.authCalls("otp").size)
    }
}
