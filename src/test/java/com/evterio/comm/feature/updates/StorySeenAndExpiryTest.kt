/*
 * Each test drives UpdatesViewModel against StoriesBackend, whose scripted answers and recorded
 * calls stand between the model and the network. feed() scripts the list answer, builds the view
 * model and waits for its first load; the tests then call markSeen, refresh or loadMore, settle
 * each one, and compare the model's updates and message with the calls the backend recorded. Seen
 * state changes only after the server accepts the mark, a refresh replaces the whole feed, and
 * loadMore pages backwards from the oldest Story shown.
 */
package com.evterio.comm.feature.updates

import android.app.Application
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Seen state and the life of a Story in the feed. Expiry is the server's: the feed holds exactly
 * what the last refresh listed, so an expired Story leaves it on the next refresh.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorySeenAndExpiryTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val backend = StoriesBackend()

    @After
    fun stop() = backend.close()

    private fun feed(vararg rows: String): UpdatesViewModel {
        // The answer is set before the view model exists, so its first load already gets these
        // rows; the rows are joined into one JSON array, and with no rows the body is "[]".
        backend.answers["list_contact_updates_v2"] = 200 to rows.joinToString(",", "[", "]")
        val vm = backend.viewModel(context)
        // Both halves are needed: loading is false both before the first load starts and after it
        // ends, so only a recorded list call tells them apart.
        settle { backend.calls("list_contact_updates_v2").isNotEmpty() && !vm.loading.value }
        return vm
    }

    /**
     * single also fails the test when the id is missing or listed twice.
     */
    private fun UpdatesViewModel.seen(id: String) = updates.value.single { it.id == id }.seen

    @Test
    fun onlyAnUnseenStoryOfSomeoneElseIsMarkedAndOnlyOnceTheServerAgrees() {
        val vm = feed(
            storyRow("new", "2026-01-01T10:00:00Z"),
            storyRow("old", "2026-01-01T09:00:00Z", seen = true),
            storyRow("mine", "2026-01-01T08:00:00Z", own = true),
        )
        // "old" is already seen and "mine" is the user's own Story, so neither mark reaches the
        // server, as the next assertion checks.
        settle(vm.markSeen(vm.updates.value.single { it.id == "old" }))
        settle(vm.markSeen(vm.updates.value.single { it.id == "mine" }))
        assertTrue(backend.calls("mark_comms_update_seen_v1").isEmpty())
        assertFalse(vm.seen("mine"))

        // A 500 answer makes the mark fail, and the seen flag must stay as it was.
        backend.answers["mark_comms_update_seen_v1"] = 500 to """{"message":"down"}"""
        settle(vm.markSeen(vm.updates.value.single { it.id == "new" }))
        assertFalse("a failed mark leaves the story unseen", vm.seen("new"))

        // Without a scripted answer the backend's default reply is used, which the next assertion
        // shows counts as success.
        backend.answers.remove("mark_comms_update_seen_v1")
        settle(vm.markSeen(vm.updates.value.single { it.id == "new" }))
        assertTrue(vm.seen("new"))
        // Two calls for "new": the failed one and the retry; the skipped Stories never produced
        // one.
        assertEquals(
            listOf("new", "new"),
            backend.calls("mark_comms_update_seen_v1").map { it.args.getValue("p_update_id").jsonPrimitive.content },
        )
    }

    @Test
    fun refreshDropsWhatTheServerNoLongerListsAndLoadMorePagesBackwards() {
        val vm = feed(storyRow("a", "2026-01-01T10:00:00Z"), storyRow("b", "2026-01-01T09:00:00Z"))

        // "b" expired: the next refresh no longer lists it.
        backend.answers["list_contact_updates_v2"] = 200 to "[${storyRow("a", "2026-01-01T10:00:00Z")}]"
        settle(vm.refresh())
        assertEquals(listOf("a"), vm.updates.value.map { it.id })
        // A refresh asks for the newest page, so it sends no p_before.
        assertFalse(backend.calls("list_contact_updates_v2").last().args.containsKey("p_before"))

        // An earlier page starts before the oldest Story shown; a repeated row keeps its first copy.
        backend.answers["list_contact_updates_v2"] = 200 to
            "[${storyRow("a", "2026-01-01T10:00:00Z", seen = true)},${storyRow("c", "2026-01-01T08:00:00Z")}]"
        settle(vm.loadMore())
        // Only "a" is left after the refresh, so the oldest Story shown is "a" and its time
        // becomes p_before.
        assertEquals(
            "2026-01-01T10:00:00Z",
            backend.calls("list_contact_updates_v2").last().args.getValue("p_before").jsonPrimitive.content,
        )
        assertEquals(listOf("a", "c"), vm.updates.value.map { it.id })
        // The page repeats "a" with seen = true, yet the copy already in the feed, still unseen,
        // is the one kept.
        assertFalse(vm.seen("a"))
    }

    @Test
    fun aFailedRefreshKeepsTheFeedAndSaysSo() {
        val vm = feed(storyRow("a", "2026-01-01T10:00:00Z"))
        backend.answers["list_contact_updates_v2"] = 500 to """{"message":"down"}"""
        settle(vm.refresh())
        assertEquals(listOf("a"), vm.updates.value.map { it.id })
        // The failed refresh leaves the feed as it was and only sets this message.
        assertEquals("Stories could not be synchronized. Pull to retry.", vm.message.value)
    }
}
