package com.evterio.comm.feature.updates

import android.content.Context
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import com.evterio.comm.core.security.AndroidKeystoreManager
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.local.dao.LocalIdentityDao
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.feature.featureTestClient
import com.evterio.comm.feature.answering
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.Shadows.shadowOf

/**
 * A local stand-in for the Stories RPCs: every call is recorded with its JSON arguments, and each
 * RPC answers what the test put in [answers] (status and body), or `[]` when nothing was set.
 */
internal class StoriesBackend : AutoCloseable {
    data class Call(val name: String, val args: JsonObject)

    val calls = CopyOnWriteArrayList<Call>()
    val answers = mutableMapOf<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/rest/v1/rpc/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            val text = exchange.requestBody.readBytes().decodeToString()
            calls += Call(name, if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject)
            val (status, body) = answers[name] ?: (200 to "[]")
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun calls(name: String) = calls.filter { it.name == name }

    /** The view model as Hilt builds it, talking to this server, with [contacts] as the trusted ones. */
    fun viewModel(context: Context, contacts: List<InRangeContact> = emptyList()): UpdatesViewModel {
        val identityDao = answering<LocalIdentityDao>("observe" to flowOf(null))
        return UpdatesViewModel(
            SavedStateHandle(),
            featureTestClient("http://127.0.0.1:${server.address.port}"),
            answering<PeopleRepository>("trustedContacts" to flowOf(contacts)),
            LocalIdentityManager(context, identityDao, answering(), AndroidKeystoreManager(), answering()),
            ExternalActivityGuard(),
            context,
        )
    }

    override fun close() = server.stop(0)
}

/**
 * Runs the main looper (viewModelScope's thread in Robolectric) until [done] holds, while the
 * backend answers on its own threads.
 */
internal fun settle(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for the view model" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

internal fun settle(job: Job) = settle { job.isCompleted }

/** Collects the contacts as the screen does, so the WhileSubscribed flow holds them. */
internal fun UpdatesViewModel.watchContacts(expected: Int): Job {
    val watcher = CoroutineScope(Dispatchers.Main).launch { contacts.collect {} }
    settle { contacts.value.size == expected }
    return watcher
}

internal fun contact(id: String, remoteUserId: String?) = InRangeContact(
    id = id,
    deviceId = "device-$id",
    callsign = "CS-$id",
    displayName = "Contact $id",
    publicIdentityKey = "",
    keyFingerprint = "",
    trustStatus = TrustStatus.Trusted,
    createdAt = 1L,
    remoteUserId = remoteUserId,
)

/** One row as list_contact_updates_v2 returns it. */
internal fun storyRow(id: String, createdAt: String, seen: Boolean = false, own: Boolean = false, author: String = "author-1") =
    """{"update_id":"$id","author_user_id":"$author","author_display_name":"A","body":"story $id",""" +
        """"created_at":"$createdAt","expires_at":"2030-01-02T00:00:00Z","seen":$seen,"own":$own}"""
