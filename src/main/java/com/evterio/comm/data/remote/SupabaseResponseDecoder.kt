/*
 * Turns raw JSON text from the backend into either a decoded value or a failure that carries shape
 * metadata. Every entry point first passes the text through normalized, which parses it and peels
 * off string-encoded JSON and wrapper objects. It then picks a single element or a row list from
 * the result. Whatever the outcome, inspect derives the shape and row count from the raw text
 * again, and SupabaseResponseLogger logs them before the result is returned. rpcContract also
 * accepts loosely shaped RPC replies, inferring success from flags, payload fields or a status
 * word. toRemoteFailure converts a decoder failure into the domain's RemoteResult error.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.RemoteResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.serializer

/**
 * An empty failure, meaning no rows, maps to the caller's empty code and message. Any other
 * failure is reported as SERIALIZATION. In both cases stage is forwarded so the error names the
 * call that produced it.
 */
internal fun SupabaseDecoded.Failure.toRemoteFailure(
    stage: String,
    emptyCode: String = "EMPTY_RESULT",
    emptyMessage: String = "The service returned no data"
): RemoteResult.Failure = if (empty) RemoteResult.Failure(
    emptyCode, emptyMessage, false, stage, "EMPTY_RESULT"
) else RemoteResult.Failure(
    "SERIALIZATION",
    "Backend contract mismatch at $stage; apply the included AnonIncog Comms database repair",
    false,
    stage,
    "SERIALIZATION"
)

internal object SupabaseResponseDecoder {
    // ignoreUnknownKeys lets extra backend columns through, explicitNulls = false lets absent
    // nullable fields decode as null, and isLenient accepts loosely quoted input.
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        isLenient = true
    }

    // Decodes exactly one element: an array counts only if it has a single entry, so both [] and a
    // two-row array reach the failure branch. That failure is marked empty only when inspect
    // counts zero rows, so [] is empty and a two-row array is not. Decoding exceptions are caught,
    // and their sanitized message is logged in the failure metadata.
    inline fun <reified T> one(raw: String, operation: String, expectedType: String = T::class.simpleName.orEmpty()): SupabaseDecoded<T> {
        val source = normalized(raw, operation)
        val first = single(source)
        if (first == null || first == JsonNull) {
            val meta = inspect(raw, operation, expectedType)
            SupabaseResponseLogger.log(meta)
            return SupabaseDecoded.Failure(meta, meta.rowCount == 0)
        }
        return runCatching {
            val value = json.decodeFromJsonElement(serializer<T>(), first)
            val meta = inspect(raw, operation, expectedType)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Value(value, meta)
        }.getOrElse { error ->
            val meta = inspect(raw, operation, expectedType, error)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, false)
        }
    }

    // A lone object becomes a one-row list. Null, blank or unparseable text becomes an empty list,
    // so only a bare scalar such as a number or plain string is rejected before decoding. If any
    // single element fails to decode, the whole call fails.
    inline fun <reified T> rows(raw: String, operation: String, expectedType: String = "List<${T::class.simpleName}>"): SupabaseDecoded<List<T>> {
        val source = normalized(raw, operation)
        val array = when (source) {
            is JsonArray -> source
            is JsonObject -> JsonArray(listOf(source))
            JsonNull, null -> JsonArray(emptyList())
            else -> null
        }
        if (array == null) {
            val meta = inspect(raw, operation, expectedType)
            SupabaseResponseLogger.log(meta)
            return SupabaseDecoded.Failure(meta, false)
        }
        return runCatching {
            val value = array.map { json.decodeFromJsonElement(serializer<T>(), it) }
            val meta = inspect(raw, operation, expectedType)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Value(value, meta)
        }.getOrElse { error ->
            val meta = inspect(raw, operation, expectedType, error)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, false)
        }
    }

    // Uses the same shape handling as rows, but builds each DeviceReadRow by hand so alternative
    // column names are accepted. Each field takes the first listed key with a non-blank value; for
    // example, lastSeenAt falls back from last_seen_at to updated_at to created_at. A row that is
    // not an object throws, which turns the whole result into a failure.
    fun deviceRows(raw: String, operation: String): SupabaseDecoded<List<DeviceReadRow>> {
        val source = normalized(raw, operation)
        val array = when (source) {
            is JsonArray -> source
            is JsonObject -> JsonArray(listOf(source))
            JsonNull, null -> JsonArray(emptyList())
            else -> null
        }
        if (array == null) {
            val meta = inspect(raw, operation, "List<DeviceReadRow>")
            SupabaseResponseLogger.log(meta)
            return SupabaseDecoded.Failure(meta, false)
        }
        return runCatching {
            val value = array.map { element ->
                val row = element as? JsonObject ?: error("Device response row was not an object")
                DeviceReadRow(
                    id = row.text("id", "device_id"),
                    userId = row.text("user_id", "owner_id"),
                    deviceName = row.text("device_name", "name"),
                    deviceModel = row.text("device_model", "model"),
                    publicKey = row.text("public_key", "public_identity_key"),
                    keyFingerprint = row.text("key_fingerprint", "fingerprint"),
                    keyAlgorithm = row.text("key_algorithm", "algorithm"),
                    keyVersion = row.number("key_version", "version"),
                    trustStatus = row.text("trust_status", "status"),
                    lastSeenAt = row.text("last_seen_at", "updated_at", "created_at"),
                )
            }
            val meta = inspect(raw, operation, "List<DeviceReadRow>")
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Value(value, meta)
        }.getOrElse { error ->
            val meta = inspect(raw, operation, "List<DeviceReadRow>", error)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, false)
        }
    }

    // JSON null, blank strings and non-primitive values count as absent, so the next key is tried;
    // a found value is returned trimmed.
    private fun JsonObject.text(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    }

    // Accepts a JSON number or a numeric string, so 3 and "3" both give 3. A fractional value or
    // text such as "v3" gives null and moves on to the next key.
    private fun JsonObject.number(vararg keys: String): Int? = keys.firstNotNullOfOrNull { key ->
        val primitive = this[key] as? JsonPrimitive ?: return@firstNotNullOfOrNull null
        primitive.intOrNull ?: primitive.contentOrNull?.trim()?.toIntOrNull()
    }

    // Expects one element, so null, an empty array and a multi-row array all have no single value.
    // With emptyMeansSuccess, an empty or unparseable reply becomes a bare success. More than one
    // row is always a failure, and that failure is flagged non-empty.
    fun rpcContract(
        raw: String,
        operation: String,
        emptyMeansSuccess: Boolean = false,
    ): SupabaseDecoded<RpcContractResponse> {
        val element = normalized(raw, operation)
        val first = single(element)
        val meta = inspect(raw, operation, "RPC contract")
        if (first == null || first == JsonNull) {
            SupabaseResponseLogger.log(meta)
            val multiRow = element is JsonArray && element.size > 1
            return if (emptyMeansSuccess && !multiRow) {
                SupabaseDecoded.Value(RpcContractResponse(success = true), meta)
            } else {
                SupabaseDecoded.Failure(meta, !multiRow)
            }
        }
        // Objects always decode to a response. A scalar that decodeRpcScalar rejects, or a nested
        // array, falls through to the unsupported-fields failure.
        val value = when (first) {
            is JsonObject -> decodeRpcObject(first, operation)
            is JsonPrimitive -> decodeRpcScalar(first, operation)
            else -> null
        }
        if (value != null) {
            SupabaseResponseLogger.log(meta)
            return SupabaseDecoded.Value(value, meta)
        }
        val failureMeta = meta.copy(sanitizedError = "Unsupported RPC response fields")
        SupabaseResponseLogger.log(failureMeta)
        return SupabaseDecoded.Failure(failureMeta, false)
    }

    // Takes the first listed key that holds a primitive in a single object, or the scalar itself.
    // A missing, null or blank value fails, and the failure counts as empty only when no rows came
    // back.
    fun objectValue(raw: String, operation: String, vararg keys: String): SupabaseDecoded<String> {
        val value = when (val element = single(normalized(raw, operation))) {
            is JsonObject -> keys.firstNotNullOfOrNull { key -> (element[key] as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> element.contentOrNull
            else -> null
        }
        val meta = inspect(raw, operation, "scalar text or JSON object")
        SupabaseResponseLogger.log(meta)
        return if (value.isNullOrBlank()) {
            SupabaseDecoded.Failure(meta, meta.rowCount == 0)
        } else {
            SupabaseDecoded.Value(value, meta)
        }
    }

    // Blank or malformed text yields null instead of throwing, so callers treat it like an absent
    // body.
    fun parse(raw: String): JsonElement? {
        if (raw.isBlank()) return null
        return runCatching { json.parseToJsonElement(raw) }.getOrNull()
    }

    fun normalized(raw: String, operation: String): JsonElement? = unwrap(parse(raw), operation, 0)

    // A one-element array gives its element; an empty or multi-element array gives null; a
    // non-array passes through unchanged.
    fun single(element: JsonElement?): JsonElement? = when (element) {
        is JsonArray -> element.singleOrNull()
        else -> element
    }

    // Strips JSON-in-string encoding and common wrapper objects (up to 5 levels deep).
    private fun unwrap(element: JsonElement?, operation: String, depth: Int): JsonElement? {
        // Once the depth cap is reached, whatever remains is returned without further unwrapping.
        if (element == null || depth >= 5) return element
        // A string whose trimmed text is bracketed like an object or array is parsed again. If
        // that parse fails, parse yields null, so null is returned.
        if (element is JsonPrimitive && element.isString) {
            val raw = element.contentOrNull?.trim().orEmpty()
            return if ((raw.startsWith("{") && raw.endsWith("}")) || (raw.startsWith("[") && raw.endsWith("]"))) {
                unwrap(parse(raw), operation, depth + 1)
            } else {
                element
            }
        }
        // The first wrapper key tried is the last segment of the operation name; for example,
        // "rpc/create_pairing_code" gives create_pairing_code.
        val requestName = operation.substringAfterLast('.').substringAfterLast('/')
        val wrapperKeys = listOf(requestName, "data", "result", "value", "payload", "devices", "rows")
        when (element) {
            is JsonArray -> {
                // A one-row array is unwrapped only when its object has a wrapper key and either
                // has no other keys or contains the request-name key. This leaves a real single
                // row that merely has a data column untouched.
                if (element.size != 1) return element
                val row = element.first() as? JsonObject ?: return element
                val payload = wrapperKeys.firstNotNullOfOrNull { key -> row[key]?.takeIf { row.size == 1 || row.containsKey(requestName) } }
                return if (payload != null) unwrap(payload, operation, depth + 1) else element
            }
            is JsonObject -> {
                // The first wrapper key in list order is chosen. It is stripped only when it is
                // the sole key or the object also holds the request-name key, so {"data":[...]}
                // unwraps but {"data":1,"id":2} does not.
                val key = wrapperKeys.firstOrNull { element.containsKey(it) } ?: return element
                val payload = element[key] ?: return element
                if (element.size != 1 && !element.containsKey(requestName)) return element
                return unwrap(payload, operation, depth + 1)
            }
            else -> return element
        }
    }

    private fun JsonObject.decodeRpcText(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    }

    // A missing key or a non-boolean value gives null, which leaves the success decision to the
    // later rules.
    private fun JsonObject.decodeRpcBoolean(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    // Tries the typed serializer first, then for each field falls back to reading alternative keys
    // directly, so a reply that fails typed decoding still yields its readable fields. Example:
    // {"pairing_code":"ABC"} gives code ABC and, having no success flag, success true because a
    // payload field is present.
    private fun decodeRpcObject(obj: JsonObject, operation: String): RpcContractResponse {
        val typed = runCatching { json.decodeFromJsonElement(RpcContractResponse.serializer(), obj) }.getOrNull()
        val id = typed?.id ?: obj.decodeRpcText("id")
        val requestId = typed?.requestId ?: obj.decodeRpcText("request_id")
        val conversationId = typed?.conversationId ?: obj.decodeRpcText("conversation_id")
        val code = typed?.code ?: obj.decodeRpcText("code", "pairing_code")
        val expiresAt = typed?.expiresAt ?: obj.decodeRpcText("expires_at")
        val userId = typed?.contactUserId ?: obj.decodeRpcText("contact_user_id", "user_id")
        val displayName = typed?.displayName ?: obj.decodeRpcText("display_name", "name")
        val inrangeId = typed?.callsign ?: obj.decodeRpcText("callsign", "inrange_id")
        val explicitSuccess = obj.decodeRpcBoolean("success") ?: obj.decodeRpcBoolean("ok")
        val stringStatus = typed?.status ?: obj.decodeRpcText("status")
        val stringMessage = typed?.message ?: obj.decodeRpcText("message", "error")
        val payloadSignalsSuccess = listOf(id, requestId, conversationId, code, expiresAt, userId, displayName, inrangeId)
            .any { !it.isNullOrBlank() }
        // The status is compared after lowercasing, so "OK" matches; a null status is never in the
        // set.
        val statusSucceeded = stringStatus?.lowercase() in setOf(
            "ok",
            "success",
            "saved",
            "pending",
            "accepted",
            "trusted",
            "rejected",
            "revoked",
            "removed",
            "updated",
            "ready",
            "active",
            "request_sent",
            "confirmed",
            "renamed",
        )
        // Without an explicit flag, any returned payload field counts as success; otherwise the status decides.
        val success = when {
            // The order sets precedence: an explicit success or ok boolean beats payload fields,
            // so {"success":false,"id":"x"} is a failure.
            explicitSuccess != null -> explicitSuccess
            typed?.success == true || payloadSignalsSuccess -> true
            // For reject operations with no flag and no payload, an empty message alone counts as
            // success, even if the status word is unknown.
            operation.contains("reject", ignoreCase = true) -> stringMessage.isNullOrBlank() || statusSucceeded
            else -> statusSucceeded
        }
        return RpcContractResponse(
            success = success,
            id = id,
            status = stringStatus,
            message = stringMessage,
            requestId = requestId,
            conversationId = conversationId,
            code = code,
            expiresAt = expiresAt,
            contactUserId = userId,
            displayName = displayName,
            callsign = inrangeId,
        )
    }

    // A boolean becomes the success flag directly. Blank text or the literal word null returns
    // null, which makes rpcContract report a failure. A UUID-shaped string is copied into id,
    // requestId and conversationId, so whichever field the caller reads is set. The UUID check
    // runs before the operation-name checks, so a UUID from a callsign operation still lands in
    // id. Other text goes to code or callsign by operation name, or else to status.
    private fun decodeRpcScalar(scalar: JsonPrimitive, operation: String): RpcContractResponse? {
        scalar.booleanOrNull?.let { return RpcContractResponse(success = it) }
        val text = scalar.contentOrNull?.trim().orEmpty().takeIf { it.isNotEmpty() } ?: return null
        if (text.equals("null", ignoreCase = true)) return null
        return when {
            UUID_PATTERN.matches(text) -> RpcContractResponse(success = true, id = text, requestId = text, conversationId = text)
            operation.contains("short_pairing_code", ignoreCase = true) -> RpcContractResponse(success = true, code = text)
            operation.contains("callsign", ignoreCase = true) -> RpcContractResponse(success = true, callsign = text)
            else -> RpcContractResponse(success = true, status = text)
        }
    }

    // Derives shape and row count from the normalized raw text. Blank text or a literal null
    // counts as NULL with zero rows. Other unparseable text counts as INVALID, also with zero
    // rows, and a scalar counts as one row. Any error message is passed through
    // SafeRemoteErrorMapper.sanitize before it is stored.
    fun inspect(raw: String, operation: String, expectedType: String, error: Throwable? = null): SupabaseResponseMeta {
        val source = normalized(raw, operation)
        val shape = when {
            source is JsonObject -> SupabaseJsonShape.OBJECT
            source is JsonArray -> SupabaseJsonShape.ARRAY
            source == JsonNull -> SupabaseJsonShape.NULL
            source is JsonPrimitive -> SupabaseJsonShape.SCALAR
            source == null && (raw.isBlank() || raw.trim() == "null") -> SupabaseJsonShape.NULL
            else -> SupabaseJsonShape.INVALID
        }
        val rows = when (source) {
            is JsonArray -> source.size
            is JsonObject -> 1
            JsonNull, null -> 0
            else -> 1
        }
        return SupabaseResponseMeta(
            operation = operation,
            expectedType = expectedType,
            actualShape = shape,
            rowCount = rows,
            sanitizedError = error?.message?.let(SafeRemoteErrorMapper::sanitize),
        )
    }

    // Matches the hyphenated 8-4-4-4-12 hex form, in either case, with a version digit of 1 to 5
    // and a variant digit of 8, 9, a or b.
    private val UUID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")
}
