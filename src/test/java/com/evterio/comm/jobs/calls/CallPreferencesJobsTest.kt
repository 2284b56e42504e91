package com.evterio.comm.jobs.calls

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import android.content.Intent
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.trustEachOther
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * A call number shared with trusted contacts, and the phone-number fallback that dials it:
 * Ann signs in on the account screen, turns the home page on in Settings, sets her number on the
 * profile screen it links to and calls her contacts by phone from their contact screens, against
 * the backend stand-in; the other people are accounts on the stand-in.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallPreferencesJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as InRangeApplication

    @Test
    fun j34CallNumbersAreSharedWithTrustedContactsAndDialled() {
        val (main, probe) = signInOnAccountScreen(app, ANN_EMAIL, PASSWORD)
        val bea = CallPeer(backend, app, BEA_EMAIL, PASSWORD)
        val cara = CallPeer(backend, app, CARA_EMAIL, PASSWORD)
        trustEachOther(app, backend, annId, bea.userId, "Bea")
        trustEachOther(app, backend, annId, cara.userId, "Cara")
        probe.tap("Settings")
        probe.frames { "Home page" in probe.labels() }
        probe.tap("Home page")
        probe.frames { "Home" in probe.labels() }
        probe.tap("Home")
        scrollUntil("the home page's profile card") { "Profile" in probe.labels() }
        probe.tap("Profile")
        probe.frames { "SAVE NUMBER" in probe.labels() }

        // The harmless mistake: a number without its country code is refused and nothing is saved.
        probe.type("Phone (+country code)", "0555 0100")
        probe.tap("SAVE NUMBER")
        probe.frames { "Use a phone number with +country code, or leave it empty." in probe.labels() }
        assertNull(backend.db.first("call_preferences") { it.str("user_id") == annId })

        // Ann types her number and shares it with her trusted contacts: the switch saves it.
        probe.type("Phone (+country code)", "+1 555 0100")
        tapSwitchBeside("Share with trusted contacts for calls")
        probe.frames { backend.db.first("call_preferences") { it.str("user_id") == annId } != null }
        probe.frames { switchBeside("Share with trusted contacts for calls").config[SemanticsProperties.ToggleableState] == ToggleableState.On }
        assertTrue("Use a phone number with +country code, or leave it empty." !in probe.labels())
        // Bea, whom Ann trusts, gets Ann's number when she calls by phone.
        val target = bea.rpc("resolve_contact_call_target", buildJsonObject { put("p_contact_user_id", annId) }) as JsonArray
        assertEquals("+15550100", target.single().jsonObject["phone"]!!.jsonPrimitive.content)

        // Bea shares her number with her contacts; Cara does not share hers.
        bea.rpc("update_my_call_preferences", buildJsonObject { put("p_phone_e164", "+4915112345678"); put("p_share", true) })
        cara.rpc("update_my_call_preferences", buildJsonObject { put("p_phone_e164", "+4917000000001"); put("p_share", false) })
        // Ann opens Bea's chat from the home page's quick-message row, her contact screen from the
        // chat's title, and taps CALL: the phone's dialler opens with Bea's number.
        fun back() = main.get().onBackPressedDispatcher.onBackPressed().also { probe.frames() }
        fun callFromContactScreen(name: String) {
            scrollUntil("the quick-message row", by = -300f) { "QUICK MESSAGE" in probe.labels() }
            probe.tap(name)
            probe.frames { "End-to-end encrypted" in probe.labels() }
            probe.tap(name)
            probe.frames { "CALL" in probe.labels() }
            probe.tap("CALL")
        }
        back()
        callFromContactScreen("Bea")
        probe.frames { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_DIAL }
        assertEquals("tel:+4915112345678", shadowOf(app).nextStartedActivity.dataString)
        // Cara shares no number: the contact screen says so and nothing is dialled.
        back()
        back()
        callFromContactScreen("Cara")
        probe.frames { "This contact has not shared a call number" in probe.labels() }
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_DIAL })
        main.pause().stop().destroy()
    }

    companion object {
        private const val ANN_EMAIL = "ann.prefs@mail.example"
        private const val BEA_EMAIL = "bea.prefs@mail.example"
        private const val CARA_EMAIL = "cara.prefs@mail.example"
        private const val PASSWORD = "correct-horse-1"
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
        private lateinit var annId: String

        @BeforeClass
        @JvmStatic
        fun signUpAccounts() {
            annId = CallPeer.signUp(backend, ANN_EMAIL, PASSWORD, "ANNPREF", "Ann")
            CallPeer.signUp(backend, BEA_EMAIL, PASSWORD, "BEAPREF", "Bea")
            CallPeer.signUp(backend, CARA_EMAIL, PASSWORD, "CARAPREF", "Cara")
        }
    }
}
