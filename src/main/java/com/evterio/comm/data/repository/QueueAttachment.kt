package com.evterio.comm.data.repository

import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.room.withTransaction
import com.evterio.comm.data.attachment.AttachmentCodec
import com.evterio.comm.data.attachment.AttachmentSecretWire
import com.evterio.comm.data.sync.OutboxWorker
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.repository.RemoteResult

import java.io.File
import java.io.FileNotFoundException
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.jvm.internal.Ref

/**
 * Encrypts the picked file into the cache and queues it for sending. The plaintext never leaves
 * the source URI: the cache holds AES-256-GCM ciphertext bound to the message and attachment ids
 * (the same associated data [AttachmentRepository.openAttachment] checks), the row keeps the
 * ciphertext's SHA-256 for the receiver's integrity check, and the key and nonce are stored only
 * encrypted. The outbox then uploads the cached ciphertext.
 */
internal suspend fun queueAttachment(
    channelId: String,
    reportedSize: Long,
    repository: AttachmentRepository,
    localUri: String,
    displayName: String,
    mimeType: String,
    caption: String?,
    timer: DestructTimer,
    replyToId: String?,
    viewOnce: Boolean,
): RemoteResult<Unit> {
    // A size the picker already reports as too large is refused before anything is read.
    if (reportedSize > AttachmentRepository.MAX_PLAINTEXT_BYTES) return attachmentTooLarge()
    val messageId = UUID.randomUUID().toString()
    val attachmentId = UUID.randomUUID().toString()
    val now = System.currentTimeMillis()
    val safeName = AttachmentCodec.cleanDisplayName(displayName)
    val safeMime = mimeType.trim().ifBlank { "application/octet-stream" }
    // The local body is what the chat shows: the caption, or the same placeholder a receiver
    // derives (AttachmentCodec.displayBody), which the sender never transmits as a caption.
    val localBody = caption?.trim()?.takeIf { it.isNotBlank() } ?: when {
        safeMime.startsWith("image/") -> "Photo"
        safeMime.startsWith("video/") -> "Video"
        safeMime.startsWith("audio/") -> "Audio"
        else -> "File: $safeName"
    }
    val directory = File(repository.context.cacheDir, "attachment_uploads").apply { mkdirs() }
    val encryptedFile = File(directory, "$attachmentId.cipher")
    val random = SecureRandom()
    // AES-256 needs a 32-byte key, and the 128-bit GCM tag uses a 12-byte nonce.
    val key = ByteArray(32).also(random::nextBytes)
    val nonce = ByteArray(12).also(random::nextBytes)
    val totalRead = Ref.LongRef()
    return try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(AttachmentCodec.associatedData(messageId, attachmentId))
        }
        // The digest sits under the cipher, so it covers exactly the bytes written to the cache,
        // GCM tag included: what the receiver hashes before decrypting.
        val digest = MessageDigest.getInstance("SHA-256")
        val input = repository.context.contentResolver.openInputStream(Uri.parse(localUri))
            ?: throw FileNotFoundException("Attachment source unavailable")
        input.use { source ->
            CipherOutputStream(DigestOutputStream(encryptedFile.outputStream().buffered(), digest), cipher).use { output ->
                val buffer = ByteArray(256 * 1024)
                var bytesRead = source.read(buffer)
                while (bytesRead >= 0) {
                    totalRead.element += bytesRead.toLong()
                    if (totalRead.element > AttachmentRepository.MAX_PLAINTEXT_BYTES) {
                        throw AttachmentRepository.AttachmentTooLargeException()
                    }
                    output.write(buffer, 0, bytesRead)
                    bytesRead = source.read(buffer)
                }
            }
        }
        // Lowercase hex, 64 characters, as openAttachment compares it.
        val hash = digest.digest().joinToString(separator = "") { "%02x".format(it) }
        val secret = AttachmentSecretWire(
            key = Base64.encodeToString(key, Base64.NO_WRAP),
            nonce = Base64.encodeToString(nonce, Base64.NO_WRAP),
        )
        // The message, attachment and outbox rows are committed together, so the outbox never
        // points at a message whose attachment is missing.
        repository.database.withTransaction {
            repository.queueAttachmentEntries(
                messageId = messageId,
                channelId = channelId,
                localBody = localBody,
                now = now,
                timer = timer,
                replyToId = replyToId,
                attachmentId = attachmentId,
                safeName = safeName,
                safeMime = safeMime,
                totalRead = totalRead,
                localUri = localUri,
                encryptedFile = encryptedFile,
                secret = secret,
                hash = hash,
                viewOnce = viewOnce,
            )
        }
        Log.i("AnonIncogAttachment", "id=${attachmentId.take(8)} stage=local_queue_created")
        // Sending is left to the outbox drain, which uploads the ciphertext and sends the message.
        runCatching { OutboxWorker.enqueue(repository.context) }
        RemoteResult.Success(Unit)
    } catch (error: CancellationException) {
        encryptedFile.delete()
        throw error
    } catch (_: AttachmentRepository.AttachmentTooLargeException) {
        encryptedFile.delete()
        attachmentTooLarge()
    } catch (_: Throwable) {
        encryptedFile.delete()
        RemoteResult.Failure(
            "ATTACHMENT_PREPARE_FAILED",
            "The attachment could not be prepared.",
            retryable = false,
        )
    } finally {
        key.fill(0)
    }
}

private fun attachmentTooLarge(): RemoteResult.Failure = RemoteResult.Failure(
    "ATTACHMENT_TOO_LARGE",
    "The attachment is too large to send.",
    retryable = false,
)
