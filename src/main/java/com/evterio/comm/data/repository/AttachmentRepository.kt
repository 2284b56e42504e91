/*
 * Stores and opens message attachments. openAttachment checks the local row first. It returns an
 * existing content URI or cached plaintext when one is usable. Otherwise it hands the work to
 * AttachmentDownloadWorker or calls downloadAndOpen itself. downloadAndOpen fetches or reuses the
 * ciphertext, checks its SHA-256, unwraps the per-attachment key through CryptoManager and AES-GCM
 * decrypts into the app cache, updating the row's status and progress at each stage. View Once
 * attachments are marked consumed through a row-count check, and their local files and wrapped key
 * are later removed.
 */
package com.evterio.comm.data.repository

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import com.evterio.comm.data.attachment.AttachmentCodec
import com.evterio.comm.data.attachment.AttachmentTransferCancellationRegistry
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.database.InRangeDatabase
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.data.sync.AttachmentDownloadWorker
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.repository.CryptoManager
import com.evterio.comm.domain.repository.RemoteResult
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.DownloadStatus
import io.github.jan.supabase.storage.downloadAuthenticatedToAsFlow
import io.github.jan.supabase.storage.storage
import java.io.File
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * The context, database, DAO and crypto fields are internal rather than private, so other code in
 * the module can use them, such as queueAttachment, which receives this instance as an argument.
 */
@Singleton
class AttachmentRepository @Inject constructor(
    @param:ApplicationContext internal val context: Context,
    internal val database: InRangeDatabase,
    internal val messages: MessageDao,
    internal val attachments: MessageAttachmentDao,
    internal val outbox: OutboxMessageDao,
    internal val crypto: CryptoManager,
    private val client: SupabaseClient
) {
    /**
     * Emits the channel's attachment rows exactly as the DAO's flow provides them, with no
     * filtering or mapping here.
     */
    fun observe(channelId: String): Flow<List<MessageAttachmentEntity>> =
        attachments.observeForChannel(channelId)

    /**
     * Switches to the IO dispatcher and forwards every argument, plus this repository, to
     * queueAttachment, whose result is returned unchanged.
     */
    suspend fun queue(
        channelId: String,
        localUri: String,
        displayName: String,
        mimeType: String,
        reportedSize: Long,
        caption: String?,
        timer: DestructTimer,
        replyToId: String?,
        viewOnce: Boolean
    ): RemoteResult<Unit> = withContext(Dispatchers.IO) {
        queueAttachment(
            channelId,
            reportedSize,
            this@AttachmentRepository,
            localUri,
            displayName,
            mimeType,
            caption,
            timer,
            replyToId,
            viewOnce
        )
    }

    /**
     * With backgroundDownload false (the default), an unfinished non-audio attachment is never
     * downloaded inside this call. It either cancels a running transfer or starts the worker and
     * returns ATTACHMENT_DOWNLOAD_QUEUED as a Failure, so that code signals a started download
     * rather than an error.
     */
    suspend fun openAttachment(
        attachmentId: String,
        backgroundDownload: Boolean = false
    ): RemoteResult<AttachmentOpenTarget> = withContext(Dispatchers.IO) {
        val entity = attachments.get(attachmentId)
            ?: return@withContext RemoteResult.Failure(
                code = "ATTACHMENT_NOT_FOUND",
                message = "Attachment is unavailable.",
                retryable = false
            )
        // A consumed View Once attachment is refused before any cache lookup, so a leftover
        // plaintext file cannot be reopened through this method.
        if (entity.viewOnce && entity.consumedAt != null) {
            return@withContext RemoteResult.Failure(
                code = "ATTACHMENT_VIEW_ONCE_CONSUMED",
                message = "This View Once attachment has already been opened.",
                retryable = false
            )
        }
        val isAudio = entity.mimeType.startsWith("audio/")
        // A background call stops on a Cancelled row instead of starting the download again.
        if (backgroundDownload && entity.status == "Cancelled") {
            return@withContext RemoteResult.Failure(
                code = "ATTACHMENT_CANCELLED",
                message = "Attachment transfer cancelled.",
                retryable = false
            )
        }
        // Outgoing audio is exempt, so opening it while it uploads falls through to the later
        // checks instead of cancelling the send.
        if (!backgroundDownload &&
            entity.status in setOf("Queued", "Uploading", "Downloading", "Decrypting") &&
            !(entity.outgoing && isAudio)
        ) {
            // Opening an attachment whose transfer is still running cancels that transfer.
            AttachmentDownloadWorker.cancel(context, entity.id)
            // The registry call invokes the Job-cancel lambda that downloadAndOpen registered
            // under this id, stopping an in-process download as well as the worker.
            AttachmentTransferCancellationRegistry.cancel(entity.id)
            attachments.updateProgress(
                id = entity.id,
                status = "Cancelled",
                progress = 0
            )
            // Only outgoing messages have an outbox entry to drop; for incoming ones only the
            // attachment and message rows change.
            if (entity.outgoing) {
                outbox.deleteForMessage(entity.messageId)
            }
            messages.updateStatus(
                id = entity.messageId,
                status = "Failed",
                error = "ATTACHMENT_CANCELLED"
            )
            return@withContext RemoteResult.Failure(
                code = "ATTACHMENT_CANCELLED",
                message = "Attachment transfer cancelled.",
                retryable = false
            )
        }
        val viewerUri = entity.localUri?.takeIf {
            entity.outgoing && it.startsWith("content://")
        }
        if (viewerUri != null) {
            Log.i("AnonIncogAttachment", "id=${entity.id.take(8)} stage=local_open_ready")
            return@withContext RemoteResult.Success(
                AttachmentOpenTarget(
                    attachmentId = entity.id,
                    uri = viewerUri,
                    mimeType = entity.mimeType.ifBlank { "application/octet-stream" },
                    viewOnce = entity.viewOnce
                )
            )
        }
        // A plain path counts as a usable cache only when the file exists and its length equals
        // sizeBytes exactly; a file of 900 bytes for a 1,000-byte attachment falls through to the
        // download steps.
        val cachedFile = entity.localUri?.takeUnless { it.startsWith("content://") }
            ?.let(::File)
            ?.takeIf { it.isFile && it.length() == entity.sizeBytes }
        if (cachedFile != null) {
            Log.i("AnonIncogAttachment", "id=${entity.id.take(8)} stage=cache_open_ready")
            return@withContext RemoteResult.Success(targetForFile(entity, cachedFile))
        }
        // A foreground non-audio open sets the row to Downloading at 0 and lets the worker take
        // over; audio and background calls fall through to an inline download.
        if (!backgroundDownload && !isAudio) {
            attachments.updateProgress(
                id = entity.id,
                status = "Downloading",
                progress = 0
            )
            AttachmentDownloadWorker.enqueue(context, entity.id)
            return@withContext RemoteResult.Failure(
                code = "ATTACHMENT_DOWNLOAD_QUEUED",
                message = "Download started.",
                retryable = false
            )
        }

        // Reached for background calls and for audio attachments opened in the foreground.
        downloadAndOpen(entity)
    }

    /**
     * Cleanup relies on three nullable locals: encrypted holds only a freshly downloaded
     * ciphertext, plain holds the decrypted file until the row records it, and key holds the raw
     * AES key so the finally block can zero it.
     */
    private suspend fun downloadAndOpen(entity: MessageAttachmentEntity): RemoteResult<AttachmentOpenTarget> {
        // Both checks run before any progress update or registration, so a row missing its digest
        // or wrapped key fails without its status changing; a blank digest counts as missing.
        val expectedDigest = entity.ciphertextSha256?.trim()?.takeIf(String::isNotBlank)
            ?: return RemoteResult.Failure(
                "ATTACHMENT_HASH_MISSING",
                "Attachment integrity information is unavailable.",
                retryable = false
            )
        val encryptedSecret = entity.encryptedSecret
            ?: return RemoteResult.Failure(
                "ATTACHMENT_SECRET_MISSING",
                "Attachment key is unavailable.",
                retryable = false
            )
        var key: ByteArray? = null
        var encrypted: File? = null
        var plain: File? = null
        // The calling coroutine's Job is captured so the registered lambda cancels exactly this
        // download; if the context has no Job, the lambda does nothing.
        val registeredJob = currentCoroutineContext()[Job]

        AttachmentTransferCancellationRegistry.register(
            attachmentId = entity.id,
            cancel = { registeredJob?.cancel() }
        )
        // Progress runs 5 at the start, 10 to 75 while downloading, 70 while decrypting and 100
        // once Ready.
        return try {
            attachments.updateProgress(
                id = entity.id,
                status = "Downloading",
                progress = 5
            )
            // A cached ciphertext is reused and kept; only a fresh download is removed afterwards.
            val cached = entity.encryptedCachePath
                ?.let(::File)
                ?.takeIf { it.isFile && it.length() > 0L }
            // encrypted is set only on a fresh download, so a cached ciphertext file survives the
            // finally block that deletes encrypted.
            val downloaded = cached ?: downloadEncrypted(entity).also { encrypted = it }
            // A zero-length file, or one above MAX_CIPHERTEXT_BYTES, fails as
            // ATTACHMENT_DOWNLOAD_INVALID before any hashing.
            if (!downloaded.isFile || downloaded.length() <= 0L ||
                downloaded.length() > MAX_CIPHERTEXT_BYTES
            ) {
                throw AttachmentOpenException("ATTACHMENT_DOWNLOAD_INVALID")
            }
            // The whole ciphertext is hashed before decryption, so a file that does not match
            // ciphertextSha256 is never fed to the cipher.
            val digest = MessageDigest.getInstance("SHA-256")
            downloaded.inputStream().buffered().use { input ->
                DigestInputStream(input, digest).use { digesting ->
                    val buffer = ByteArray(256 * 1024)
                    while (digesting.read(buffer) >= 0) {
                        // Drain the stream because we want all the data.
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 gives a
            // 64-character string; the comparison ignores case, so an uppercase stored digest
            // still matches.
            val actualDigest = digest.digest().joinToString(separator = "") {
                "%02x".format(it)
            }
            if (!actualDigest.equals(expectedDigest, ignoreCase = true)) {
                throw AttachmentOpenException("ATTACHMENT_HASH_MISMATCH")
            }
            attachments.updateProgress(
                id = entity.id,
                status = "Decrypting",
                progress = 70
            )
            // The wrapped secret is first decrypted by CryptoManager and then parsed by
            // AttachmentCodec; a null parse result counts as an invalid secret.
            val wire = AttachmentCodec.decodeSecret(crypto.decryptMessage(encryptedSecret))
                ?: throw AttachmentOpenException("ATTACHMENT_SECRET_INVALID")
            val secretKey = Base64.decode(wire.key, Base64.NO_WRAP)
            // The key is kept before the size checks, so even a rejected key is zeroed in finally.
            key = secretKey
            val secretNonce = Base64.decode(wire.nonce, Base64.NO_WRAP)
            // A 32-byte key selects AES-256 and the nonce must be 12 bytes; any other size stops
            // before Cipher.init.
            if (secretKey.size != 32 ||
                secretNonce.size != 12
            ) {
                throw AttachmentOpenException("ATTACHMENT_SECRET_INVALID")
            }
            // The 128-bit tag length and the associated data built from messageId and the
            // attachment id must match the values used at encryption, or the tag check at the end
            // of the stream fails.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(secretKey, "AES"),
                    GCMParameterSpec(128, secretNonce)
                )
                updateAAD(AttachmentCodec.associatedData(entity.messageId, entity.id))
            }
            // Any character outside letters, digits, dot, underscore, space, parentheses and
            // hyphen becomes an underscore, and outer dots and spaces are trimmed: "../a?b.pdf"
            // becomes ".._a_b.pdf" and then "_a_b.pdf". A blank result falls back to attachment
            // plus the first 8 id characters, and the name is capped at 140 characters.
            val cleanedName = Regex("[^A-Za-z0-9._ ()-]").replace(entity.displayName, "_")
                .trim('.', ' ')
                .ifBlank { "attachment-${entity.id.take(8)}" }
                .take(140)
            // Each attachment gets its own directory, so two attachments with the same display
            // name do not overwrite each other.
            val targetDirectory = File(context.cacheDir, "shared/attachments/${entity.id}").apply {
                mkdirs()
            }
            val plainFile = File(targetDirectory, cleanedName)
            plain = plainFile
            var plainBytes = 0L
            try {
                // The plaintext is streamed in 256 KiB chunks, and the counter aborts as soon as
                // the total passes MAX_PLAINTEXT_BYTES; the partial file is then deleted through
                // plain in the outer catch.
                CipherInputStream(downloaded.inputStream().buffered(), cipher).use { input ->
                    plainFile.outputStream().use { output ->
                        val buffer = ByteArray(256 * 1024)
                        var bytesRead = input.read(buffer)
                        while (bytesRead >= 0) {
                            plainBytes += bytesRead.toLong()
                            if (plainBytes > MAX_PLAINTEXT_BYTES) {
                                throw AttachmentTooLargeException()
                            }
                            output.write(buffer, 0, bytesRead)
                            bytesRead = input.read(buffer)
                        }
                        output.flush()
                    }
                }
            } catch (error: IOException) {
                // An IOException caused by AEADBadTagException means the GCM tag check failed and
                // becomes ATTACHMENT_AUTHENTICATION_FAILED; any other IOException is rethrown to
                // the generic branch.
                if (error.cause is AEADBadTagException) {
                    throw AttachmentOpenException("ATTACHMENT_AUTHENTICATION_FAILED")
                }
                throw error
            }
            // Even with a valid tag, the decrypted byte count must equal the recorded sizeBytes.
            if (plainBytes != entity.sizeBytes) {
                throw AttachmentOpenException("ATTACHMENT_SIZE_MISMATCH")
            }
            // Recording the plaintext path lets later openAttachment calls take the cachedFile
            // branch instead of downloading again.
            attachments.upsert(
                entity.copy(
                    localUri = plainFile.absolutePath,
                    status = "Ready",
                    progress = 100,
                    safeErrorCode = null
                )
            )
            // The decrypted copy is recorded now, so a later failure leaves it in place.
            plain = null
            RemoteResult.Success(targetForFile(entity, plainFile))
        } catch (error: CancellationException) {
            // Partial files are removed, and Cancelled is written under NonCancellable because a
            // suspending DAO call in an already cancelled coroutine would throw at once. The
            // exception is then rethrown so cancellation still propagates.
            plain?.delete()
            encrypted?.delete()
            withContext(NonCancellable) {
                attachments.updateProgress(entity.id, "Cancelled", 0)
            }
            throw error
        } catch (error: AttachmentOpenException) {
            // Known failures keep their specific code and are not retryable; the ciphertext is
            // left to the finally block.
            plain?.delete()
            attachments.markFailed(entity.id, error.safeCode)
            RemoteResult.Failure(error.safeCode, attachmentOpenMessage(error.safeCode), false)
        } catch (_: Throwable) {
            // Anything else, including AttachmentTooLargeException and network or IO errors, is
            // reported as a retryable ATTACHMENT_DOWNLOAD_FAILED.
            plain?.delete()
            attachments.markFailed(entity.id, "ATTACHMENT_DOWNLOAD_FAILED")
            RemoteResult.Failure(
                "ATTACHMENT_DOWNLOAD_FAILED",
                "The attachment could not be downloaded.",
                retryable = true
            )
        } finally {
            // Runs on every exit, so the registry entry never outlives the download, the key bytes
            // are overwritten with zeros and a fresh ciphertext is removed.
            AttachmentTransferCancellationRegistry.clear(entity.id)
            key?.fill(0)
            encrypted?.delete()
        }
    }

    /**
     * Downloads from the message-attachments bucket into
     * cacheDir/attachment_downloads/<id>.cipher.part, so repeated downloads of one id reuse the
     * same file name.
     */
    private suspend fun downloadEncrypted(entity: MessageAttachmentEntity): File {
        val path = entity.storagePath?.takeIf(String::isNotBlank)
            ?: throw AttachmentOpenException("ATTACHMENT_STORAGE_PATH_MISSING")
        val downloadDirectory = File(context.cacheDir, "attachment_downloads").apply {
            mkdirs()
        }
        val output = File(downloadDirectory, "${entity.id}.cipher.part")
        client.storage.from("message-attachments")
            .downloadAuthenticatedToAsFlow(path, output)
            .collect { download ->
                if (download is DownloadStatus.Progress && download.contentLength > 0L) {
                    // Received bytes are scaled to 65 points and offset by 10: with 50 of 100
                    // bytes, 50*65/100 = 32 gives progress 42, and a complete download gives 75.
                    // Events without a positive content length are skipped.
                    val percent = ((download.totalBytesReceived * 65L) / download.contentLength).toInt()
                    attachments.updateProgress(
                        id = entity.id,
                        status = "Downloading",
                        progress = (10 + percent).coerceIn(10, 75)
                    )
                }
            }
        return output
    }

    /**
     * FileProvider builds the content URI under the authority "<package>.files" and throws
     * IllegalArgumentException for a file outside the paths that provider is configured to share.
     */
    private fun targetForFile(
        entity: MessageAttachmentEntity,
        file: File
    ): AttachmentOpenTarget {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file
        )
        return AttachmentOpenTarget(
            attachmentId = entity.id,
            uri = uri.toString(),
            mimeType = entity.mimeType.ifBlank { "application/octet-stream" },
            viewOnce = entity.viewOnce
        )
    }

    /**
     * Marks a View Once attachment as consumed. Fails if it has already been consumed.
     */
    suspend fun markViewOnceConsumed(attachmentId: String): RemoteResult<Unit> =
        withContext(Dispatchers.IO) {
            val attachment = attachments.get(attachmentId)
                ?: return@withContext RemoteResult.Failure(
                    code = "ATTACHMENT_NOT_FOUND",
                    message = "Attachment is unavailable.",
                    retryable = false
                )
            // Attachments that are not View Once succeed without any change.
            if (!attachment.viewOnce) return@withContext RemoteResult.Success(Unit)
            if (attachment.consumedAt != null) {
                return@withContext RemoteResult.Failure(
                    code = "ATTACHMENT_VIEW_ONCE_CONSUMED",
                    message = "This View Once attachment has already been opened.",
                    retryable = false
                )
            }
            // The return value is treated as a changed-row count; only exactly one changed row is
            // success, and any other count is reported as already consumed.
            val changed = attachments.markConsumed(
                id = attachmentId,
                consumedAt = System.currentTimeMillis()
            )
            if (changed == 1) {
                RemoteResult.Success(Unit)
            } else {
                RemoteResult.Failure(
                    code = "ATTACHMENT_VIEW_ONCE_CONSUMED",
                    message = "This View Once attachment has already been opened.",
                    retryable = false
                )
            }
        }

    /**
     * Removes the local plaintext and encrypted copies of a consumed View Once attachment.
     * This operation is idempotent.
     */
    suspend fun cleanupViewOnceAttachment(attachmentId: String) = withContext(Dispatchers.IO) {
        // A missing row is silently ignored.
        val attachment = attachments.get(attachmentId) ?: return@withContext
        cleanupConsumedAttachment(attachment)
    }

    /**
     * Scrubs the local copies of all consumed View Once attachments.
     */
    suspend fun cleanupConsumedCopies() = withContext(Dispatchers.IO) {
        // Rows are scrubbed one at a time; the guard in cleanupConsumedAttachment still skips any
        // row that is not a consumed View Once attachment.
        attachments.consumedWithLocalCopies().forEach { cleanupConsumedAttachment(it) }
    }

    private suspend fun cleanupConsumedAttachment(attachment: MessageAttachmentEntity) {
        if (!attachment.viewOnce || attachment.consumedAt == null) return
        deleteOwnedFile(attachment.localUri)
        deleteOwnedFile(attachment.encryptedCachePath)
        // Clearing localUri, encryptedCachePath and encryptedSecret means a repeated call finds
        // nothing left to delete, and openAttachment already refuses the row because consumedAt is
        // set.
        attachments.upsert(
            attachment.copy(
                localUri = null,
                encryptedSecret = null,
                encryptedCachePath = null,
                status = "Opened",
                progress = 100,
                safeErrorCode = null
            )
        )
        Log.i(
            "AnonIncogAttachment",
            "id=${attachment.id.take(8)} stage=view_once_local_material_erased"
        )
    }

    private fun deleteOwnedFile(uriOrPath: String?) {
        val source = uriOrPath?.takeIf { it.isNotBlank() } ?: return
        if (source.startsWith("content://")) return
        runCatching {
            // Canonical paths resolve ".." and symbolic links before the prefix test, and the
            // appended separator stops a sibling such as "cache2" from matching "cache";
            // runCatching swallows any exception thrown here.
            val file = File(source).canonicalFile
            val cache = context.cacheDir.canonicalFile
            val files = context.filesDir.canonicalFile
            val insideOwnedRoot = file.path.startsWith(cache.path + File.separator) ||
                file.path.startsWith(files.path + File.separator)
            // Only files inside the app's own cache or files directory are deleted.
            if (insideOwnedRoot && file.exists()) file.delete()
        }
    }

    /**
     * Carries the code that markFailed stores on the row and that the Failure result returns to
     * the caller.
     */
    private class AttachmentOpenException(val safeCode: String) : IllegalStateException()

    internal class AttachmentTooLargeException : IllegalStateException()

    /**
     * Maps each safe code to user-facing text; any code not listed gets the generic message.
     */
    private fun attachmentOpenMessage(safeCode: String): String = when (safeCode) {
        "ATTACHMENT_SECRET_INVALID" -> "The attachment key is invalid."
        "ATTACHMENT_STORAGE_PATH_MISSING" -> "Attachment download information is unavailable."
        "ATTACHMENT_DOWNLOAD_INVALID" -> "The downloaded attachment is invalid."
        "ATTACHMENT_HASH_MISMATCH" -> "Attachment integrity verification failed."
        "ATTACHMENT_AUTHENTICATION_FAILED" -> "Attachment authentication failed."
        "ATTACHMENT_SIZE_MISMATCH" -> "The downloaded attachment has an invalid size."
        "ATTACHMENT_VIEW_ONCE_CONSUMED" -> "This View Once attachment has already been opened."
        "ATTACHMENT_CANCELLED" -> "Attachment transfer cancelled."
        else -> "The attachment could not be opened."
    }

    internal companion object {
        /**
         * One GiB, that is 1,073,741,824 bytes.
         */
        const val MAX_PLAINTEXT_BYTES = 1024L * 1024L * 1024L

        // Leaves room for the encryption overhead on top of the plaintext limit.
        const val MAX_CIPHERTEXT_BYTES = MAX_PLAINTEXT_BYTES + 64L
    }
}
