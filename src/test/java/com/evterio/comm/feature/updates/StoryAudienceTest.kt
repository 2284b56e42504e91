package com.evterio.comm.feature.updates

import android.app.Application
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Who a published Story reaches: everyone among the contacts, only the selected ones, or everyone
 * except the selected ones. The composer hands over contact ids; the server gets remote user ids.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoryAudienceTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val backend = StoriesBackend()
    private val contacts = listOf(
        contact("c1", "user-1"),
        contact("c2", "user-2"),
        contact("c3", null),
        contact("c4", "user-1"),
    )

    @After
    fun stop() = backend.close()

    private fun publish(privacy: String, selected: Set<String>, body: String = "hello"): Pair<String, List<String>>? {
        val vm = backend.viewModel(context, contacts)
        val watcher = vm.watchContacts(contacts.size)
        var done = false
        settle(vm.publish(body, privacy, selected) { done = true })
        watcher.cancel()
        val call = backend.calls("create_comms_update_v1").lastOrNull() ?: return null
        assertTrue("done runs after a successful publish", done)
        val ids = { key: String -> call.args.getValue(key).jsonArray.map { it.jsonPrimitive.content } }
        // The client sends one list under both names; p_privacy says which of them applies.
        assertEquals(ids("p_selected_user_ids"), ids("p_excluded_user_ids"))
        return call.args.getValue("p_privacy").jsonPrimitive.content to ids("p_selected_user_ids")
    }

    @Test
    fun everyoneSendsNoList() {
        assertEquals("contacts" to emptyList<String>(), publish("contacts", emptySet()))
    }

    @Test
    fun selectedAndExcludedNameTheChosenContactsByRemoteId() {
        // c3 has no remote id and is dropped; c1 and c4 share one and it is sent once.
        assertEquals("selected" to listOf("user-1", "user-2"), publish("selected", setOf("c1", "c2", "c3", "c4")))
        assertEquals("exclude" to listOf("user-2"), publish("exclude", setOf("c2")))
        // Remote ids are not contact ids: choosing "user-2" itself selects nobody.
        assertEquals("selected" to emptyList<String>(), publish("selected", setOf("user-2")))
    }

    @Test
    fun aBlankTextStoryIsNotPublished() {
        assertEquals(null, publish("contacts", emptySet(), body = "   "))
        assertTrue(backend.calls("create_comms_update_v1").isEmpty())
    }
}
