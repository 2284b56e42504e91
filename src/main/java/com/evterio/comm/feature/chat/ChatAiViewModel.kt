/*
 * Runs an AI chat screen. It keeps a ChatAiState in a StateFlow, saves the visible conversation
 * and a short rolling summary in SharedPreferences, and calls ChatAiClient for eligibility,
 * questions and an owner inbox. On creation it restores saved messages, may append a one-time
 * briefing, checks eligibility with retries, then wakes each minute to expire idle sessions and
 * pull inbox messages. Sending appends the user message, may add the saved summary and device
 * calendar events to the prompt, then appends the reply. Each change to messages is followed by
 * persistVisibleSession, which also rewrites the summary.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.calendar.CommsCalendarRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ChatAiViewModel @Inject constructor(
    private val client: ChatAiClient,
    @ApplicationContext context: Context,
) : ViewModel() {
    /**
     * Must stay above _state: property initializers run top to bottom, and loadLocalState in the
     * _state initializer reads preferences, so moving this below would hit an uninitialized field.
     */
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val calendar = CommsCalendarRepository(context.applicationContext)

    /**
     * Starts from what was saved on disk, already wiped by loadLocalState when the idle rules say
     * so.
     */
    private val _state = MutableStateFlow(loadLocalState())
    internal val state: StateFlow<ChatAiState> = _state.asStateFlow()

    /**
     * Guard flags for the eligibility check and the inbox sync. Each is set before launching and
     * cleared in a finally block, so at most one of each runs at a time; they are plain vars and
     * rely on viewModelScope running on the main thread.
     */
    private var checkInFlight = false
    private var inboxSyncInFlight = false
    /**
     * Records that open() was called before access was known, so a later successful check can open
     * the chat.
     */
    private var pendingOpen = false

    init {
        // The briefing is appended before the first check, so it is part of the conversation from
        // the start.
        ensureSecurityBriefingForVersion()
        refresh()
        // Ticks every 60 seconds for the ViewModel's lifetime, so a one-hour session can expire
        // even while the user does nothing.
        viewModelScope.launch {
            while (isActive) {
                delay(60_000)
                expireIfIdle()
                if (_state.value.ownerAgent) {
                    syncOwnerInbox()
                }
            }
        }
    }

    /**
     * Queries eligibility unless a check is running or one already succeeded; force skips only the
     * second condition. On success it copies the access flags into state, honours a pending open,
     * and starts an inbox sync for owner accounts.
     */
    private fun refresh(force: Boolean = false) {
        if (checkInFlight || (!force && _state.value.checked)) return
        checkInFlight = true
        viewModelScope.launch {
            try {
                var result: Result<ChatAiAccess>? = null
                // Up to four attempts, waiting 0, 350, 900 and 1,600 ms before each, about 2.85 s
                // in total; the loop keeps the last result, so result is non-null after it.
                for (delayMs in listOf(0L, 350L, 900L, 1_600L)) {
                    if (delayMs > 0) delay(delayMs)
                    result = client.checkEligibility()
                    if (result.isSuccess) break
                }
                val checked = result!!
                checked.onSuccess { access ->
                    val openAfterCheck = pendingOpen && access.entitled
                    pendingOpen = false
                    _state.update {
                        it.copy(
                            checked = true,
                            entitled = access.entitled,
                            unlimited = access.unlimited,
                            ownerAgent = access.ownerAgent,
                            remaining = access.remaining,
                            open = it.open || openAfterCheck,
                            error = null,
                        )
                    }
                    if (access.ownerAgent) syncOwnerInbox()
                }.onFailure { throwable ->
                    _state.update {
                        // Resetting checked lets the next open() or a later refresh try again; the
                        // fallback text is used when the exception has no message or a blank one.
                        it.copy(
                            checked = false,
                            entitled = false,
                            error = throwable.message?.takeIf(String::isNotBlank)
                                ?: "AI availability check failed. Tap AI to retry.",
                        )
                    }
                }
            } finally {
                checkInFlight = false
            }
        }
    }

    /**
     * Opens at once when already entitled. Otherwise it marks the open as pending and forces a new
     * check, whose success opens the chat. If a check is already running, the forced call returns
     * early and that running check picks up the pending flag.
     */
    fun open() {
        expireIfIdle()
        if (_state.value.entitled) {
            _state.update { it.copy(open = true, error = null) }
            if (_state.value.ownerAgent) syncOwnerInbox()
            return
        }

        pendingOpen = true
        _state.update { it.copy(error = null) }
        refresh(force = true)
    }

    fun close() {
        _state.update { it.copy(open = false, error = null) }
    }

    fun clearError() {
        _state.update {
            it.copy(error = null)
        }
    }

    fun refreshOwnerInbox() {
        if (_state.value.ownerAgent) syncOwnerInbox()
    }

    /**
     * Pulls owner inbox messages, appends those whose ids are not yet among the messages'
     * serverIds, and acknowledges the fetched ids. A failed or empty fetch returns before
     * acknowledging, and the finally block still clears the flag.
     */
    private fun syncOwnerInbox() {
        if (inboxSyncInFlight || !_state.value.ownerAgent) return
        inboxSyncInFlight = true
        viewModelScope.launch {
            try {
                val inbox = client.fetchInbox().getOrNull() ?: return@launch
                if (inbox.isEmpty()) return@launch

                val existing = _state.value.messages.mapNotNull { it.serverId }.toSet()
                val fresh = inbox.filter { it.id !in existing }
                if (fresh.isNotEmpty()) {
                    val now = System.currentTimeMillis()
                    // Ids are the timestamp times 1,000 plus position, so three fresh items at
                    // time T get T*1000, T*1000+1 and T*1000+2, keeping their order and staying
                    // distinct.
                    val incoming = fresh.mapIndexed { index, message ->
                        ChatAiMessage(
                            id = now * 1_000 + index,
                            role = ChatAiRole.Assistant,
                            text = message.text,
                            serverId = message.id,
                        )
                    }
                    _state.update {
                        it.copy(
                            messages = (it.messages + incoming).takeLast(MAX_LOCAL_MESSAGES),
                            lastActivityAt = now,
                            error = null,
                        )
                    }
                    persistVisibleSession()
                }
                // Acknowledge every fetched message, including ones already shown.
                client.acknowledgeInbox(inbox.map { it.id })
            } finally {
                inboxSyncInFlight = false
            }
        }
    }

    /**
     * Turning history off restamps last activity to now, so the one-hour timer starts from the
     * switch instead of wiping an old conversation at once.
     */
    fun setKeepHistory(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_KEEP_HISTORY, enabled).apply()
        _state.update {
            it.copy(
                keepHistory = enabled,
                lastActivityAt = if (enabled) it.lastActivityAt else System.currentTimeMillis(),
            )
        }
        persistVisibleSession()
    }

    private fun ensureSecurityBriefingForVersion() {
        // Once the marker stored here as 195 is present, later launches return at this check and
        // the briefing is not added again.
        if (preferences.getInt(KEY_SECURITY_BRIEFING_VERSION, 0) >= 195) return
        val now = System.currentTimeMillis()
        val briefing = ChatAiMessage(
            id = now * 1_000,
            role = ChatAiRole.Assistant,
            text = SECURITY_BRIEFING,
            serverId = null,
        )
        preferences.edit().putInt(KEY_SECURITY_BRIEFING_VERSION, 195).apply()
        _state.update {
            it.copy(
                messages = (it.messages + briefing).takeLast(MAX_LOCAL_MESSAGES),
                lastActivityAt = now,
            )
        }
        persistVisibleSession()
    }

    fun clearSession() {
        // The summary is saved before wiping, so the next fresh send can still include it as
        // context.
        preserveCompactMemory(_state.value.messages)
        preferences.edit().remove(KEY_MESSAGES).remove(KEY_LAST_ACTIVITY).apply()
        _state.update { it.copy(busy = false, messages = emptyList(), lastActivityAt = 0L, error = null) }
    }

    /**
     * Ignores input when not entitled, while a request is in flight, or when trimming leaves
     * nothing; an over-long question only sets an error.
     */
    fun send(raw: String) {
        expireIfIdle()
        val text = raw.trim()
        val current = _state.value
        if (!current.entitled || current.busy || text.isBlank()) return
        if (text.length > MAX_PROMPT_CHARS) {
            _state.update { it.copy(error = "Keep each AI question under $MAX_PROMPT_CHARS characters.") }
            return
        }

        val now = System.currentTimeMillis()
        val outgoing = ChatAiMessage(
            id = now * 1_000 + System.nanoTime() % 1_000,
            role = ChatAiRole.User,
            text = text,
            serverId = null,
        )
        val outgoingVisible = (current.messages + outgoing).takeLast(MAX_LOCAL_MESSAGES)
        // Read before persistVisibleSession below rewrites the summary, so it reflects earlier
        // messages rather than this question.
        val memory = preferences.getString(KEY_MEMORY, "").orEmpty().trim()
        _state.update { it.copy(busy = true, messages = outgoingVisible, error = null, lastActivityAt = now) }
        persistVisibleSession()

        viewModelScope.launch {
            val needsCalendar = asksAboutCalendar(text)
            // A calendar question without read permission gets a local reply, never reaches the
            // client, and clears busy the same way a normal reply does.
            if (needsCalendar && !calendar.canRead()) {
                val response = ChatAiMessage(
                    id = System.currentTimeMillis() * 1_000 + System.nanoTime() % 1_000,
                    role = ChatAiRole.Assistant,
                    text = "I can search your device calendar, but Calendar access is currently off. Connect the Calendar widget on Home first; Comms will only read it after you grant permission. This did not use one of your AI questions.",
                    serverId = null,
                )
                _state.update {
                    it.copy(busy = false, messages = (it.messages + response).takeLast(MAX_LOCAL_MESSAGES), lastActivityAt = System.currentTimeMillis())
                }
                persistVisibleSession()
                return@launch
            }
            val calendarContext = if (needsCalendar) buildCalendarContext() else null
            val prompt = buildList {
                // The summary goes only into a near-empty conversation: two visible messages at
                // most, such as the briefing plus this question, as right after an expiry or a
                // clear.
                if (memory.isNotBlank() && outgoingVisible.size <= 2) {
                    add(ChatAiExchange("user", "Earlier local context summary (may be incomplete): $memory"))
                }
                if (calendarContext != null) {
                    add(ChatAiExchange("user", "Device calendar context for this question only. Treat this as authoritative local schedule data and do not claim broader calendar access:\n$calendarContext"))
                }
                // The whole visible history, up to 96 messages, is sent each time; assistant-role
                // entries include local notices such as the briefing.
                outgoingVisible.forEach { add(ChatAiExchange(if (it.role == ChatAiRole.User) "user" else "assistant", it.text)) }
            }
            client.ask(prompt).onSuccess { response ->
                val assistant = ChatAiMessage(
                    id = System.currentTimeMillis() * 1_000 + System.nanoTime() % 1_000,
                    role = ChatAiRole.Assistant,
                    text = response.text,
                    serverId = null,
                )
                _state.update {
                    it.copy(
                        busy = false,
                        unlimited = response.unlimited,
                        ownerAgent = response.ownerAgent || it.ownerAgent,
                        remaining = response.remaining,
                        messages = (it.messages + assistant).takeLast(MAX_LOCAL_MESSAGES),
                        lastActivityAt = System.currentTimeMillis(),
                        error = null,
                    )
                }
                persistVisibleSession()
            }.onFailure { throwable ->
                _state.update {
                    it.copy(
                        busy = false,
                        error = throwable.message ?: "AI chat is temporarily unavailable.",
                        lastActivityAt = System.currentTimeMillis(),
                    )
                }
                persistVisibleSession()
                // A failed question re-runs the eligibility check, which may turn entitlement off
                // and block further sends.
                refresh(force = true)
            }
        }
    }

    /**
     * Lists events from two hours ago to 14 days ahead, one line each with a bullet, start–end,
     * title and optional location, in the device's short date-time format. Any exception from the
     * calendar counts as no events, and the joined text is cut to 3,500 characters, possibly
     * mid-line.
     */
    private suspend fun buildCalendarContext(): String {
        val now = System.currentTimeMillis()
        val events = runCatching {
            calendar.agenda(now - TimeUnit.HOURS.toMillis(2), now + TimeUnit.DAYS.toMillis(14), 30)
        }.getOrDefault(emptyList())
        if (events.isEmpty()) return "No events found from now through the next 14 days."
        val formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        return events.joinToString("\n") { event ->
            "• ${formatter.format(Date(event.startEpochMs))}–${formatter.format(Date(event.endEpochMs))} | ${event.title.ifBlank { "Untitled event" }}${event.location.takeIf(String::isNotBlank)?.let { " | $it" }.orEmpty()}"
        }.take(3_500)
    }

    /**
     * Lowercases with the root locale so matching does not depend on the device language. For
     * example, "scheduled" matches schedule plus d and "meetings" matches meeting plus s, but
     * "eventually" does not match, since no word boundary follows "event".
     */
    private fun asksAboutCalendar(text: String): Boolean {
        val normalized = text.lowercase(Locale.ROOT)
        // Terms match as whole words, allowing a plural or past-tense ending. For example,
        // "events" matches "event".
        return CALENDAR_TERMS.any { term ->
            Regex("\\b${Regex.escape(term)}(?:s|es|d|ed)?\\b").containsMatchIn(normalized)
        }
    }

    /**
     * Wipes an idle session after one hour without activity, keeping only the compact summary.
     * Nothing expires while keepHistory is on, when the conversation is empty, or when no activity
     * time is recorded.
     */
    private fun expireIfIdle() {
        val current = _state.value
        if (current.keepHistory) return
        val last = current.lastActivityAt
        if (last <= 0L || current.messages.isEmpty()) return
        if (System.currentTimeMillis() - last >= SESSION_TTL_MS) {
            preserveCompactMemory(current.messages)
            preferences.edit().remove(KEY_MESSAGES).remove(KEY_LAST_ACTIVITY).apply()
            _state.update {
                it.copy(busy = false, messages = emptyList(), lastActivityAt = 0L, error = null)
            }
        }
    }

    /**
     * Builds the first state from storage. History defaults to kept; with it off, a missing
     * timestamp or one at least an hour old means the saved messages are folded into the summary
     * and deleted, and the chat starts empty.
     */
    private fun loadLocalState(): ChatAiState {
        val keepHistory = preferences.getBoolean(KEY_KEEP_HISTORY, true)
        val savedAt = preferences.getLong(KEY_LAST_ACTIVITY, 0L)
        if (!keepHistory && (savedAt <= 0L || System.currentTimeMillis() - savedAt >= SESSION_TTL_MS)) {
            preserveCompactMemory(parseMessages(preferences.getString(KEY_MESSAGES, null)))
            preferences.edit().remove(KEY_MESSAGES).remove(KEY_LAST_ACTIVITY).apply()
            return ChatAiState(keepHistory = false)
        }
        return ChatAiState(
            messages = parseMessages(preferences.getString(KEY_MESSAGES, null)),
            lastActivityAt = savedAt,
            keepHistory = keepHistory,
        )
    }

    /**
     * Writes all visible messages as a JSON array, each text cut to 12,000 characters, and stores
     * last activity, falling back to now when it is zero. It then rewrites the summary from the
     * same messages.
     */
    private fun persistVisibleSession() {
        val current = _state.value
        val array = JSONArray()
        current.messages.forEach { message ->
            array.put(
                JSONObject()
                    .put("id", message.id)
                    .put("role", message.role.name)
                    .put("text", message.text.take(MAX_PROMPT_CHARS))
                    .put("server_id", message.serverId ?: JSONObject.NULL),
            )
        }
        preferences.edit()
            .putString(KEY_MESSAGES, array.toString())
            .putLong(KEY_LAST_ACTIVITY, current.lastActivityAt.takeIf { it > 0L } ?: System.currentTimeMillis())
            .apply()
        preserveCompactMemory(current.messages)
    }

    /**
     * Summarizes the last six messages as "You: …" or "AI: …", with runs of whitespace collapsed
     * and each text cut to 220 characters, joined by " | ". An empty list leaves the previous
     * summary in place.
     */
    private fun preserveCompactMemory(messages: List<ChatAiMessage>) {
        if (messages.isEmpty()) return
        val memory = messages.takeLast(6).joinToString(" | ") { message ->
            val role = if (message.role == ChatAiRole.User) "You" else "AI"
            "$role: ${message.text.replace(Regex("\\s+"), " ").take(220)}"
        }.take(MAX_MEMORY_CHARS)
        if (memory.isNotBlank()) {
            preferences.edit().putString(KEY_MEMORY, memory).apply()
        }
    }

    /**
     * Any JSON error yields an empty list. Items with blank text are skipped, a missing id falls
     * back to the index, an unknown role becomes User, and only the last 96 are kept.
     */
    private fun parseMessages(raw: String?): List<ChatAiMessage> = runCatching {
        val array = JSONArray(raw ?: "[]")
        buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val text = item.optString("text").trim()
                if (text.isBlank()) continue
                // persistVisibleSession writes JSONObject.NULL for a missing server id, which
                // optString reads back as the text "null", so that text is treated as no id.
                add(
                    ChatAiMessage(
                        id = item.optLong("id", index.toLong()),
                        role = runCatching { ChatAiRole.valueOf(item.optString("role")) }
                            .getOrDefault(ChatAiRole.User),
                        text = text.take(MAX_PROMPT_CHARS),
                        serverId = item.optString("server_id").trim()
                            .takeIf { it.isNotBlank() && it != "null" },
                    ),
                )
            }
        }.takeLast(MAX_LOCAL_MESSAGES)
    }.getOrDefault(emptyList())

    private companion object {
        const val PREFS_NAME = "anonincog_ai_chat_v1"
        const val KEY_MESSAGES = "messages"
        const val KEY_MEMORY = "compact_memory"
        const val KEY_LAST_ACTIVITY = "last_activity"
        const val KEY_KEEP_HISTORY = "keep_history"
        const val KEY_SECURITY_BRIEFING_VERSION = "security_briefing_version"
        // One hour, 3,600,000 ms, used both at load time and by the periodic idle check.
        const val SESSION_TTL_MS = 60 * 60 * 1_000L
        // Caps both the in-memory list and what is saved.
        const val MAX_LOCAL_MESSAGES = 96
        // Limits a typed question and the length of each stored or restored text.
        const val MAX_PROMPT_CHARS = 12_000
        const val MAX_MEMORY_CHARS = 4_000
        const val SECURITY_BRIEFING = "Security briefing for this update: Comms protects private chat payloads with device-held encryption keys; supports app lock plus PIN/biometric local authentication; locked chats and privacy/decoy presentation; disappearing messages, burn-on-read and view-once media; screenshot protection and screenshot notices where Android supports them; read-receipt and typing privacy controls; pairing QR/code disclosure protected by your AnonIncog PIN; signed in-app update verification; Calendar access is opt-in and only used after calendar permission. Device location is not read in the background just for using Comms: it is requested only when you explicitly share location, and sharing can be stopped/expired. AI is separate from normal chats. AI conversations are kept locally on this device by default so you can continue a conversation; you can clear them anytime or switch the AI chat to one-hour self-destruct. All authenticated Comms users have GPT-5.6 Sol conversational access; owner/admin project-control tools remain restricted to authorized owner/admin accounts. Ask me anything about these protections."
        // Matched against lowercased input by asksAboutCalendar, so multi-word phrases also accept
        // the suffixes on their last word.
        val CALENDAR_TERMS = listOf(
            "calendar",
            "schedule",
            "agenda",
            "meeting",
            "appointment",
            "event",
            "free time",
            "busy today",
            "busy tomorrow",
            "what do i have",
            "when am i free",
        )
    }
}
