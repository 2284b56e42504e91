package com.evterio.comm.core.security

object MessageAssociatedData {
    fun create(
        messageId: String,
        conversationId: String,
        senderUserId: String,
        senderDeviceId: String,
        encryptionVersion: Int = 2,
    ): ByteArray {
        // Field order is fixed, so both sides must build identical bytes; changing any field,
        // including version, yields different output.
        val parts = listOf(
            messageId,
            conversationId,
            senderUserId,
            senderDeviceId,
            encryptionVersion.toString(),
        )
        // Fields are joined with the ASCII unit separator and encoded as UTF-8.
        return parts.joinToString(separator = "\u001F").toByteArray(Charsets.UTF_8)
    }
}
