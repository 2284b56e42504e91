/*
 * Records an outgoing attachment message locally in three writes: the message row, its attachment
 * row and an outbox entry. The message body and the attachment secret are encrypted with the
 * repository's crypto before storage. Both rows start in the Queued state with the same timestamp,
 * and the outbox entry links to them only through messageId.
 */
package com.evterio.comm.data.repository

import com.evterio.comm.data.attachment.AttachmentCodec
import com.evterio.comm.data.attachment.AttachmentSecretWire
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.data.local.entity.MessageEntity
import com.evterio.comm.data.local.entity.OutboxMessageEntity
import com.evterio.comm.domain.model.DestructTimer

import java.io.File
import java.util.UUID

import kotlin.jvm.internal.Ref

/**
 * Expects the encrypted file, its ciphertext hash and the secret to be ready already; the caller
 * supplies messageId and attachmentId.
 */
internal suspend fun AttachmentRepository.queueAttachmentEntries(
    messageId: String,
    channelId: String,
    localBody: String,
    now: Long,
    timer: DestructTimer,
    replyToId: String?,
    attachmentId: String,
    safeName: String,
    safeMime: String,
    totalRead: Ref.LongRef,
    localUri: String,
    encryptedFile: File,
    secret: AttachmentSecretWire,
    hash: String,
    viewOnce: Boolean,
) {
    messages.insert(
        MessageEntity(
            id = messageId,
            channelId = channelId,
            sender = "You",
            encryptedBody = crypto.encryptMessage(localBody),
            timestamp = now,
            outgoing = true,
            status = "Queued",
            destructTimer = timer.name,
            replyToId = replyToId,
        ),
    )
    // The size is the byte count gathered in totalRead. The storage path is left null here, and
    // the secret is stored encrypted.
    attachments.upsert(
        MessageAttachmentEntity(
            id = attachmentId,
            messageId = messageId,
            channelId = channelId,
            displayName = safeName,
            mimeType = safeMime,
            sizeBytes = totalRead.element,
            localUri = localUri,
            encryptedCachePath = encryptedFile.absolutePath,
            storagePath = null,
            encryptedSecret = crypto.encryptMessage(AttachmentCodec.encodeSecret(secret)),
            ciphertextSha256 = hash,
            outgoing = true,
            status = "Queued",
            progress = 0,
            createdAt = now,
            viewOnce = viewOnce,
        ),
    )
    // Each call generates a new random outbox id, and the entry holds only the message id and the
    // creation time.
    outbox.insert(
        OutboxMessageEntity(
            id = UUID.randomUUID().toString(),
            messageId = messageId,
            createdAt = now,
        ),
    )
}
