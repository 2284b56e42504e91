package com.evterio.comm.feature.channels

import com.evterio.comm.core.settings.ChatPreferences
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.TrustStatus
import org.junit.Assert.assertEquals
import org.junit.Test

/** The chat list: the four filter chips, search by shown title, pinned and recent first. */
class ChatListRulesTest {
    private val direct = Channel("direct", "direct-name", secret = true, type = ChannelType.Direct, createdAt = 10, remoteContactId = "c1")
    private val group = Channel("group", "Night team", secret = true, unread = 2, type = ChannelType.PrivateGroup, createdAt = 20)
    private val archived = Channel("old", "Old crew", secret = true, unread = 5, type = ChannelType.PrivateGroup, createdAt = 30)
    private val pinned = Channel("pinned", "Family", secret = true, type = ChannelType.Direct, createdAt = 1)
    private val channels = listOf(direct, group, archived, pinned)
    private val prefs = mapOf("old" to ChatPreferences(archived = true), "pinned" to ChatPreferences(pinnedChat = true))
    private val anna = InRangeContact("c1", "d1", "ANNA-1", "Anna", "", "", TrustStatus.Trusted, 0L)
    private val titles = mapOf("c1" to anna)

    private fun shown(filter: String, query: String = "", activity: Map<String, Long> = emptyMap()) =
        visibleChats(channels, filter, query, { prefs[it] ?: ChatPreferences() }, { contactTitleForChannel(titles, it) }, activity)
            .map { it.id }

    @Test
    fun eachFilterShowsItsChatsAndArchivedOnesOnlyUnderArchive() {
        assertEquals(listOf("pinned", "group", "direct"), shown("ALL"))
        assertEquals(listOf("group"), shown("UNREAD"))
        assertEquals(listOf("group"), shown("GROUPS"))
        assertEquals(listOf("old"), shown("ARCHIVED"))
    }

    @Test
    fun pinnedChatsLeadThenTheLatestActivityWithCreationAsFallback() {
        // direct's message at 100 puts it above group, which only has its creation time.
        assertEquals(listOf("pinned", "direct", "group"), shown("ALL", activity = mapOf("direct" to 100L)))
    }

    @Test
    fun searchMatchesTheShownTitleAndContactsByAnyName() {
        // A direct chat is found by its contact's name, not by the stored chat name.
        assertEquals(listOf("direct"), shown("ALL", " anna "))
        assertEquals(emptyList<String>(), shown("ALL", "direct-name"))
        assertEquals(listOf("group"), shown("ALL", "NIGHT"))

        val bob = InRangeContact("c2", "d2", "bob-7", "bob", "", "", TrustStatus.Trusted, 0L)
        // Contacts found while searching come sorted by name, whatever the input order.
        assertEquals(listOf("c1", "c2"), matchingContacts(listOf(bob, anna), "-").map { it.id })
        assertEquals(listOf("c2"), matchingContacts(listOf(bob, anna), "BOB-7").map { it.id })
        assertEquals(emptyList<InRangeContact>(), matchingContacts(listOf(bob, anna), "  "))
    }
}
