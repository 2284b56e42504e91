/*
 * Converts typed call payloads to and from JSON objects, looking up each type's serializer in the
 * receiver Json's serializers module.
 */
package com.evterio.comm.calls.signaling

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

/**
 * Fails if T does not encode to a JSON object.
 */
inline fun <reified T> Json.encodePayload(value: T): JsonObject =
    encodeToJsonElement(serializersModule.serializer<T>(), value).jsonObject

inline fun <reified T> Json.decodePayload(payload: JsonObject): T =
    decodeFromJsonElement(serializersModule.serializer<T>(), payload)
