/*
 * Keeps each conversation's message reactions in memory as a StateFlow and fills it from remote
 * fetches run on an IO scope. observe creates the flow and starts a polling job for that
 * conversation. It also makes sure one shared Realtime watcher is running, and any change to the
 * reactions table makes that watcher refetch every conversation that has state. refresh runs one
 * fetch at a time per conversation behind a Mutex and replaces the rows with a deduplicated,
 * sorted list. toggleReaction edits the rows locally first, then calls the server, and afterwards
 * either refetches or puts back the earlier rows.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.data.remote.GroupManagementRemote
import com.evterio.comm.data.remote.MessageReactionSnapshot
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Main-thread facade for message reactions.
 *
 * The Supabase refresh happens on Dispatchers.IO. The UI only reads an in-memory StateFlow.
 */
@Singleton
class MessageReactionsRepository @Inject constructor(
    private val remote: GroupManagementRemote,
    private val client: SupabaseClient,
) {
    data class ReactionGroup(
        val emoji: String,
        val count: Int,
        val reactedByMe: Boolean,
        val reactors: List<String>,
    )

    data class ConversationReactionState(
        val loading: Boolean = false,
        val rows: List<MessageReactionSnapshot> = emptyList(),
        val error: String? = null,
    ) {
        /**
         * Groups this message's rows by emoji and picks a name per reactor. A blank name or
         * "Unnamed contact" falls back to the callsign, then to "You" or a generic label, and
         * distinct drops repeated names. For example, two 👍 rows (one of them mine) and three ❤️
         * rows give 👍 first, because reactedByMe sorts ahead of count, then ❤️ with a count of 3.
         */
        fun forMessage(messageId: String): List<ReactionGroup> {
            val grouped = rows.asSequence()
                .filter { it.messageId == messageId }
                .groupBy { it.emoji }
                .map { (emoji, rows) ->
                    ReactionGroup(
                        emoji = emoji,
                        count = rows.size,
                        reactedByMe = rows.any { it.isYou },
                        reactors = rows.map { row ->
                            val raw = row.displayName
                            val cleaned = if (raw.isBlank() || raw == "Unnamed contact") {
                                row.callsign?.takeIf { it.isNotBlank() } ?: if (row.isYou) "You" else "AnonIncog contact"
                            } else raw
                            cleaned
                        }.distinct(),
                    )
                }
            return grouped.sortedWith(compareByDescending<ReactionGroup> { it.reactedByMe }.thenByDescending { it.count })
        }

        /**
         * Returns the emoji of the first row flagged isYou for this message, or null if the user
         * has not reacted.
         */
        fun myReactionForMessage(messageId: String): String? = rows.firstOrNull { it.messageId == messageId && it.isYou }?.emoji
    }

    /**
     * SupervisorJob keeps one failed polling or Realtime job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val states = mutableMapOf<String, MutableStateFlow<ConversationReactionState>>()
    private val watchers = mutableMapOf<String, Job>()
    private val refreshLocks = mutableMapOf<String, Mutex>()
    private var realtimeWatcher: Job? = null

    @Synchronized
    fun observe(conversationId: String): StateFlow<ConversationReactionState> {
        val flow = stateFor(conversationId)
        refreshLocks.getOrPut(conversationId) { Mutex() }
        // Periodic polling per conversation, alongside the shared realtime watcher.
        if (watchers[conversationId]?.isActive != true) {
            watchers[conversationId] = scope.launch {
                while (isActive) {
                    // The first fetch runs immediately, then once every 15 s while the flow is collected.
                    refresh(conversationId)
                    delay(FALLBACK_REFRESH_MS)
                    // After each wait, this suspends until the flow has at least one collector, so
                    // polling pauses while nobody observes the conversation.
                    flow.subscriptionCount.first { it > 0 }
                }
            }
        }
        ensureRealtimeWatcher()
        return flow.asStateFlow()
    }

    suspend fun refresh(conversationId: String) {
        val lock = lockFor(conversationId)
        lock.lock()
        try {
            val flow = stateFor(conversationId)
            var snapshot = flow.value
            // The loading flag is set only when there are no rows yet, so refreshing existing data
            // keeps the old rows visible; any earlier error is cleared.
            flow.value = snapshot.copy(loading = snapshot.rows.isEmpty(), error = null)
            when (val result = remote.reactions(conversationId)) {
                is RemoteResult.Success -> {
                    // Keeps the first row for each (message, reactor) pair and sorts by message,
                    // then reactor, so repeated fetches give the same order.
                    val deduped = result.value
                        .distinctBy { it.messageId to it.reactorUserId }
                        .sortedWith(compareBy<MessageReactionSnapshot> { it.messageId }.thenBy { it.reactorUserId })
                    flow.value = ConversationReactionState(loading = false, rows = deduped)
                }
                is RemoteResult.Failure -> {
                    // Reads the value again because it may have changed while the fetch was
                    // suspended; toggleReaction writes to the flow without this lock.
                    snapshot = flow.value
                    flow.value = snapshot.copy(loading = false, error = result.message)
                }
            }
        } finally {
            lock.unlock()
        }
    }

    suspend fun toggleReaction(conversationId: String, messageId: String, emoji: String): RemoteResult<Unit> {
        val cleanEmoji = emoji.trim()
        if (cleanEmoji.isBlank()) return RemoteResult.Failure("REACTION_INVALID", "Choose a reaction", false)
        val flow = stateFor(conversationId)
        val before = flow.value
        val myExisting = before.rows.firstOrNull { it.messageId == messageId && it.isYou }
        // Tapping the emoji the user already chose removes it, while a different emoji or no
        // existing reaction sets it. For example, an existing 👍 tapped again is removed, and
        // tapping ❤️ replaces it.
        val shouldRemove = myExisting?.emoji == cleanEmoji

        // Optimistic local update: replace this user's reaction on the message before the server confirms.
        val base = before.rows.filterNot { it.messageId == messageId && it.isYou }.toMutableList()
        if (!shouldRemove) {
            base += MessageReactionSnapshot(
                messageId = messageId,
                reactorUserId = OPTIMISTIC_ME_ID,
                emoji = cleanEmoji,
                displayName = "You",
                isYou = true,
            )
        }
        // The placeholder row carries OPTIMISTIC_ME_ID until the refresh after a successful server
        // call replaces all rows with server data.
        flow.value = before.copy(loading = false, rows = base.distinctBy { it.messageId to it.reactorUserId }, error = null)

        // The same call is made for adding, replacing and removing; only the message id and emoji
        // are sent.
        val result = remote.setReaction(messageId, cleanEmoji)
        when (result) {
            is RemoteResult.Success -> refresh(conversationId)
            is RemoteResult.Failure -> flow.value = before.copy(loading = false, error = result.message)
        }
        return result
    }

    suspend fun removeMyReaction(conversationId: String, messageId: String): RemoteResult<Unit> {
        // With no current reaction this returns success without a network call; otherwise toggling
        // the current emoji removes it.
        val emoji = stateFor(conversationId).value.myReactionForMessage(messageId) ?: return RemoteResult.Success(Unit)
        return toggleReaction(conversationId, messageId, emoji)
    }

    @Synchronized
    private fun ensureRealtimeWatcher() {
        // One shared Realtime invalidator. It only tells this repository that server state
        // changed; the actual fetch still happens on Dispatchers.IO.
        if (realtimeWatcher?.isActive == true) return
        // Each pass of the loop opens a new channel, so a dropped connection leads to a fresh
        // subscription.
        realtimeWatcher = scope.launch {
            while (isActive) {
                val channel = client.realtime.channel("anonincog-message-reactions") {}
                try {
                    client.realtime.connect()

                    // All three change flows are set up before subscribe, which the Realtime
                    // client requires for their filters to apply.
                    val inserts = channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
                        table = "message_reactions"
                    }
                    val updates = channel.postgresChangeFlow<PostgresAction.Update>(schema = "public") {
                        table = "message_reactions"
                    }
                    val deletes = channel.postgresChangeFlow<PostgresAction.Delete>(schema = "public") {
                        table = "message_reactions"
                    }

                    // Event payloads are not inspected, so any insert, update or delete refetches
                    // every known conversation.
                    launch { inserts.collect { refreshObservedConversations() } }
                    launch { updates.collect { refreshObservedConversations() } }
                    launch { deletes.collect { refreshObservedConversations() } }
                    channel.subscribe(blockUntilSubscribed = true)
                    awaitCancellation()
                } catch (_: Exception) {
                    // Reconnect loop below. Polling remains the fallback if Supabase Realtime is unavailable.
                } finally {
                    // runCatching keeps a failure while removing the channel from escaping the
                    // loop.
                    runCatching { client.realtime.removeChannel(channel) }
                }
                // Waits 2.5 s between reconnect attempts.
                if (isActive) delay(REALTIME_RETRY_MS)
            }
        }
    }

    private suspend fun refreshObservedConversations() {
        // Copies the keys under the instance monitor so that stateFor adding an entry cannot
        // change the map during iteration.
        val ids = synchronized(this) { states.keys.toList() }
        // runCatching keeps one conversation's failed refresh from stopping the rest.
        ids.forEach { conversationId ->
            runCatching { refresh(conversationId) }
        }
    }

    /**
     * getOrPut runs under the monitor, so concurrent callers for the same id share a single flow.
     */
    @Synchronized private fun stateFor(conversationId: String): MutableStateFlow<ConversationReactionState> =
        states.getOrPut(conversationId) { MutableStateFlow(ConversationReactionState()) }

    /**
     * Creates the Mutex on demand under the monitor, so refresh works even for ids that were never
     * observed.
     */
    @Synchronized private fun lockFor(conversationId: String): Mutex =
        refreshLocks.getOrPut(conversationId) { Mutex() }

    companion object {
        private const val FALLBACK_REFRESH_MS = 15_000L
        private const val REALTIME_RETRY_MS = 2_500L
        private const val OPTIMISTIC_ME_ID = "__local_me__"
        val QUICK_REACTIONS = listOf("❤️", "😂", "👍", "😮", "😢", "🙏")
    }
}
