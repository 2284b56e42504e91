// Stand-in for the app's backend (see BackendStandIn.kt): requests, replies and errors.
package standin.backend

import io.ktor.http.Headers
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** One request, with the host segment (`/<host>/...`) already taken off [path]. */
class Req(
    val method: String,
    val host: String?,
    val path: String,
    val query: List<Pair<String, String>>,
    val headers: Headers,
    val body: ByteArray,
    /** The server's URL plus the host segment this request came in under. */
    val base: String,
) {
    fun q(name: String): String? = query.firstOrNull { it.first == name }?.second
    fun header(name: String): String? = headers[name]
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.removePrefix("bearer ")?.trim()
    val text: String get() = body.decodeToString()
    /** The body as a JSON object; an empty body is an empty object. */
    val json: JsonObject get() = if (body.isEmpty() || text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
}

class Reply(
    val status: Int,
    val body: ByteArray? = null,
    val type: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(status: Int, element: JsonElement, headers: Map<String, String> = emptyMap()) =
            Reply(status, element.toString().encodeToByteArray(), "application/json; charset=utf-8", headers)
        fun text(status: Int, text: String, type: String = "text/plain; charset=utf-8") = Reply(status, text.encodeToByteArray(), type)
        fun empty(status: Int, headers: Map<String, String> = emptyMap()) = Reply(status, null, headers = headers)
    }
}

/** A failure with its HTTP status and the JSON body the calling library expects. */
open class HttpError(val status: Int, val body: JsonObject) : RuntimeException(body.toString()) {
    fun reply() = Reply.json(status, body)
}

/** PostgREST's error shape: code, message, details, hint. */
class PgError(status: Int, code: String, message: String, details: String? = null, hint: String? = null) : HttpError(
    status,
    obj("code" to code, "message" to message, "details" to details, "hint" to hint),
)

/** GoTrue's error shape: code, error_code, msg. */
class AuthError(status: Int, errorCode: String, msg: String) : HttpError(
    status,
    obj("code" to status, "error_code" to errorCode, "msg" to msg),
)

/** Storage's error shape: statusCode, error, message. */
class StorageError(status: Int, error: String, message: String) : HttpError(
    status,
    obj("statusCode" to status.toString(), "error" to error, "message" to message),
)

fun uuid(): String = UUID.randomUUID().toString()

/** ISO-8601 with `Z`, as the app's `Instant.parse` needs. */
fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

/** Any Kotlin value as JSON: null, strings, numbers, booleans, lists, maps and JSON pass through. */
fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(value.map { toJson(it) })
    else -> JsonPrimitive(value.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject { pairs.forEach { (k, v) -> put(k, toJson(v)) } }

/** A column's value as text (strings unquoted), or null for JSON null or absent. */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** This row with [changes] laid over it. */
fun JsonObject.with(vararg changes: Pair<String, Any?>): JsonObject = JsonObject(this + changes.associate { it.first to toJson(it.second) })
