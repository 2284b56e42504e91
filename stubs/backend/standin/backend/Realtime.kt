// Stand-in for the app's backend (see BackendStandIn.kt): Supabase Realtime over WebSocket
// (Phoenix frames, vsn 1.0.0): phx_join with postgres_changes, heartbeat, access_token, phx_leave,
// then a postgres_changes event for every table write the joined user may see (notes/backend.md
// section 4).
package standin.backend

import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.websocket.Frame
import io.ktor.websocket.RawWebSocket
import io.ktor.websocket.readText
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Speaks the Realtime channel protocol over a raw WebSocket. Each connection gets a Socket whose
 * unbounded outgoing channel is drained by one coroutine, while another coroutine reads frames and
 * handles join, token, leave and heartbeat messages. Database writes reach publish through the
 * listener registered at construction, which sends each change to every joined channel whose
 * bindings match it and whose user may see the row.
 */
class Realtime(private val backend: BackendStandIn) {
    private class Joined(val topic: String, @Volatile var uid: String?, val bindings: List<JsonObject>)
    private class Socket(val out: Channel<String> = Channel(Channel.UNLIMITED), val joined: MutableMap<String, Joined> = ConcurrentHashMap())

    private val sockets = CopyOnWriteArraySet<Socket>()
    private val ids = AtomicInteger(1)

    init {
        backend.db.listeners += ::publish
    }

    /** The 101 answer to `GET /realtime/v1/websocket`, after which frames flow. */
    fun upgrade(key: String): OutgoingContent = object : OutgoingContent.ProtocolUpgrade() {
        override val headers: Headers = Headers.build {
            append(HttpHeaders.Upgrade, "websocket")
            append(HttpHeaders.Connection, "Upgrade")
            val digest = MessageDigest.getInstance("SHA-1").digest("${key.trim()}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".encodeToByteArray())
            append(HttpHeaders.SecWebSocketAccept, Base64.getEncoder().encodeToString(digest))
        }

        override suspend fun upgrade(input: ByteReadChannel, output: ByteWriteChannel, engineContext: CoroutineContext, userContext: CoroutineContext): Job {
            val ws = RawWebSocket(input, output, masking = false, coroutineContext = engineContext)
            val socket = Socket()
            sockets += socket
            ws.launch { for (text in socket.out) ws.outgoing.send(Frame.Text(text)) }
            ws.launch {
                val partial = StringBuilder()
                try {
                    for (frame in ws.incoming) when (frame) {
                        is Frame.Text, is Frame.Binary -> {
                            partial.append(frame.data.decodeToString())
                            if (frame.fin) { receive(socket, partial.toString()); partial.clear() }
                        }
                        is Frame.Ping -> ws.outgoing.send(Frame.Pong(frame.data))
                        is Frame.Close -> { ws.outgoing.send(Frame.Close()); break }
                        else -> Unit
                    }
                } finally {
                    sockets -= socket
                    socket.out.close()
                }
            }
            return ws.coroutineContext[Job]!!
        }
    }

    private fun send(socket: Socket, topic: String, event: String, payload: JsonElement, ref: JsonElement = JsonNull) {
        socket.out.trySend(obj("topic" to topic, "event" to event, "payload" to payload, "ref" to ref).toString())
    }

    private fun uidOf(token: String?): String? = runCatching { backend.auth.userOf(token, rest = true) }.getOrNull()

    private fun receive(socket: Socket, text: String) {
        val message = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val topic = message.str("topic") ?: return
        val ref = message["ref"] ?: JsonNull
        val payload = message["payload"] as? JsonObject ?: JsonObject(emptyMap())
        fun ok(response: JsonObject = obj()) = send(socket, topic, "phx_reply", obj("status" to "ok", "response" to response), ref)
        when (message.str("event")) {
            "heartbeat" -> ok()
            "phx_join" -> {
                val token = payload.str("access_token")
                if (token != null && token.count { it == '.' } == 2 && backend.auth.claims(token) == null) {
                    send(socket, topic, "phx_reply", obj("status" to "error", "response" to obj("reason" to "Invalid token")), ref)
                    return
                }
                val requested = ((payload["config"] as? JsonObject)?.get("postgres_changes") as? JsonArray).orEmpty()
                val bindings = requested.map { JsonObject(it.jsonObject + ("id" to JsonPrimitive(ids.getAndIncrement()))) }
                socket.joined[topic] = Joined(topic, uidOf(token), bindings)
                ok(obj("postgres_changes" to bindings))
                send(socket, topic, "system", obj("channel" to topic.removePrefix("realtime:"), "extension" to "postgres_changes",
                    "message" to "Subscribed to PostgreSQL", "status" to "ok"))
            }
            "access_token" -> {
                socket.joined[topic]?.let { joined -> payload.str("access_token")?.let(::uidOf)?.let { joined.uid = it } }
            }
            "phx_leave" -> { socket.joined.remove(topic); ok() }
            else -> if (ref != JsonNull) ok()
        }
    }

    /** Sends [change] to every joined channel whose bindings match it and whose user may see the row. */
    private fun publish(change: Change) {
        val row = change.record ?: change.old ?: return
        val def = backend.db.schema[change.table] ?: return
        for (socket in sockets) for (joined in socket.joined.values) {
            if (!def.visible(backend.db, joined.uid, row)) continue
            val matched = joined.bindings.filter { binding ->
                binding.str("schema").let { it == null || it == "public" || it == "*" } &&
                    binding.str("table").let { it == null || it == "*" || it == change.table } &&
                    binding.str("event").let { it == null || it == "*" || it.equals(change.type, ignoreCase = true) } &&
                    binding.str("filter").let { filter ->
                        filter.isNullOrBlank() || backend.rest.condition(filter.substringBefore('='), filter.substringAfter('='))(row)
                    }
            }
            if (matched.isEmpty()) continue
            val data = buildMap<String, Any?> {
                // commit_timestamp is the time the event is sent, taken again for each matching
                // channel, unlike Supabase Realtime, which reports the commit time of the write.
                put("schema", "public"); put("table", change.table); put("commit_timestamp", nowIso()); put("type", change.type)
                put("columns", row.map { (name, value) -> mapOf("name" to name, "type" to columnType(value)) })
                change.record?.let { put("record", it) }
                change.old?.let { put("old_record", it) }
                put("errors", null)
            }
            send(socket, joined.topic, "postgres_changes", obj("ids" to matched.map { it["id"] }, "data" to data))
        }
    }

    /**
     * Column types are guessed from each JSON value, so a timestamp or uuid column is reported as
     * text and a null cell of any column as text, unlike Supabase Realtime, which reports the
     * column's declared Postgres type.
     */
    private fun columnType(value: JsonElement) = when {
        value is JsonObject || value is JsonArray -> "jsonb"
        value is JsonPrimitive && value.isString -> "text"
        value is JsonPrimitive && (value.content == "true" || value.content == "false") -> "bool"
        value is JsonPrimitive && value.content.toLongOrNull() != null -> "int8"
        value is JsonPrimitive && value.content.toDoubleOrNull() != null -> "float8"
        else -> "text"
    }
}
