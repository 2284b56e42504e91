/*
 * Turns attachment messages into JSON text with a fixed prefix and reads them back, giving null
 * for any bad input. It also stores key and nonce pairs as JSON, builds UTF-8 associated-data
 * bytes from the message and attachment ids, and makes display names and preview text.
 */
package com.evterio.comm.data.attachment

import kotlinx.serialization.json.Json

object AttachmentCodec {
    private const val PREFIX = "IRATT1:"

    /**
     * Extra fields in incoming JSON are ignored, default values are always written, and null
     * fields are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    fun encode(value: AttachmentWireMessage): String =
        PREFIX + json.encodeToString(AttachmentWireMessage.serializer(), value)

    /**
     * Never throws: a missing prefix, bad JSON, or a failed kind, version, id, path or size check
     * all return null.
     */
    fun decode(value: String): AttachmentWireMessage? {
        if (!value.startsWith(PREFIX)) return null
        val wire = runCatching {
            json.decodeFromString(AttachmentWireMessage.serializer(), value.removePrefix(PREFIX))
        }.getOrNull()
        return if (
            wire?.kind == "attachment" &&
            wire.version == 1 &&
            wire.attachmentId.isNotBlank() &&
            wire.storagePath.isNotBlank() &&
            wire.originalSize > 0L
        ) {
            wire
        } else {
            null
        }
    }

    fun encodeSecret(value: AttachmentSecretWire): String =
        json.encodeToString(AttachmentSecretWire.serializer(), value)

    fun decodeSecret(value: String): AttachmentSecretWire? =
        runCatching { json.decodeFromString(AttachmentSecretWire.serializer(), value) }.getOrNull()

    // Fields are joined with the ASCII unit separator so they cannot run into each other.
    fun associatedData(messageId: String, attachmentId: String): ByteArray =
        listOf("inrange-attachment-v1", messageId, attachmentId)
            .joinToString(separator = "\u001f")
            .toByteArray(Charsets.UTF_8)

    fun cleanDisplayName(value: String): String {
        val clean = value
            .replace('\n', ' ')
            .replace('\r', ' ')
            .trim()
            .ifBlank { "Attachment" }
        // Blank names become "Attachment" first, and the result is then cut to 160 characters.
        return clean.take(160)
    }

    fun displayBody(wire: AttachmentWireMessage): String {
        // A trimmed, non-blank caption takes priority; for example, "application/pdf" with no
        // caption and displayName "a.pdf" gives "File: a.pdf".
        wire.caption?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        return when {
            wire.mimeType.startsWith("image/") -> "Photo"
            wire.mimeType.startsWith("video/") -> "Video"
            wire.mimeType.startsWith("audio/") -> "Audio"
            else -> "File: ${wire.displayName}"
        }
    }
}
