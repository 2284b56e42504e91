package com.evterio.comm.jobs.calls

import androidx.lifecycle.lifecycleScope
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.home.IdentityViewModel
import com.evterio.comm.feature.people.PeopleViewModel
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.groups.GroupsJobRig
import com.evterio.comm.jobs.groups.settle
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * J34 (a call number shared with trusted contacts, and the phone-number fallback that dials it)
 * through the app's own IdentityViewModel and PeopleViewModel from its Hilt component, against the
 * backend stand-in; the other people are accounts on the stand-in.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallPreferencesJobsTest {
    private val rig = GroupsJobRig(backend)

    @After
    fun close() {
        rig.close()
    }

    @Test
    fun j34CallNumbersAreSharedWithTrustedContactsAndDialled() {
        rig.signUp("Ann")
        val bea = rig.person("Bea")
        val cara = rig.person("Cara")
        rig.trust(bea)
        rig.trust(cara)
        val identity = rig.viewModel<IdentityViewModel>()

        // The harmless mistake: a number without its country code is refused and nothing is saved.
        identity.updatePhonePreferences("0555 0100", shareForCalls = true, discoverable = false)
        settle { identity.actionError.value != null }
        assertEquals("Use a phone number with +country code, or leave it empty.", identity.actionError.value)
        assertNull(backend.db.first("call_preferences") { it.str("user_id") == rig.me.id })

        var saved = false
        identity.updatePhonePreferences("+1 555 0100", shareForCalls = true, discoverable = false) { saved = true }
        settle { saved || (identity.actionError.value != null && !identity.saving.value) }
        assertNull(identity.actionError.value)
        assertEquals("+15550100", identity.callPhone.value)
        identity.callPhone.value = ""
        identity.refreshCallPreferences()
        settle { identity.callPhone.value.isNotEmpty() }
        assertEquals("+15550100" to true, identity.callPhone.value to identity.shareCallPhone.value)
        // Bea, whom Ann trusts, gets Ann's number when she calls by phone.
        assertEquals("+15550100", (rig.rpcAs(bea, "resolve_contact_call_target", "p_contact_user_id" to rig.me.id) as JsonArray).single().jsonObject["phone"]!!.jsonPrimitive.content)

        // Bea shares her number with her contacts; Cara does not share hers.
        rig.rpcAs(bea, "update_my_call_preferences", "p_phone_e164" to "+4915112345678", "p_share" to true)
        rig.rpcAs(cara, "update_my_call_preferences", "p_phone_e164" to "+4917000000001", "p_share" to false)
        val people = rig.viewModel<PeopleViewModel>()
        rig.activity.lifecycleScope.launch { people.contacts.collect {} }
        settle { people.contacts.value.size == 2 }
        people.call(people.contacts.value.single { it.remoteUserId == bea.id })
        settle { people.callTarget.value != null || people.message.value != null }
        assertEquals("+4915112345678", people.callTarget.value)
        people.consumeCallTarget()
        people.call(people.contacts.value.single { it.remoteUserId == cara.id })
        settle { people.message.value != null }
        assertEquals("This contact has not shared a call number", people.message.value)
        assertNull(people.callTarget.value)
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
