/*
 * Runs AttachmentRepository end to end over a real Room database from DependencyModule, a
 * CryptoManager that stores message text as its raw bytes, and a Supabase client with Storage
 * installed. A test writes the picked bytes to a file under filesDir and passes its file URI to
 * queue(). queued() asserts that queueing succeeded and returns the single attachment row for
 * channel c1. The tests then read or alter the encrypted cache file that row points to and call
 * openAttachment. They check the returned code and what is left in the database and in the cache
 * directories. tearDown clears any WorkManager delegate and closes the database.
 */
package com.evterio.comm.data.repository

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.evterio.comm.app.DependencyModule
import com.evterio.comm.data.attachment.AttachmentTransferCancellationRegistry
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.repository.CryptoManager
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.storage.Storage
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * An attachment queued for sending is encrypted into the cache, and [AttachmentRepository]
 * opens such a ciphertext only when its hash and the ids it is bound to still match.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AttachmentRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = DependencyModule.database(app)
    /**
     * Only message body text passes through this double, so the body "File: report.pdf" can be
     * read back directly; the attachment bytes do not, as the cache file is longer than the
     * plaintext and stops opening once it is bound to other ids.
     */
    private val crypto = object : CryptoManager {
        override fun encryptMessage(plainText: String) = plainText.toByteArray()
        override fun decryptMessage(cipherText: ByteArray) = String(cipherText)
        override fun generateDeviceKey() = "key"
        override fun verifyDeviceKey(key: String) = true
    }
    private val repository = AttachmentRepository(
        app, db, db.messageDao(), db.attachmentDao(), db.outboxDao(), crypto,
        createSupabaseClient("http://127.0.0.1:9", "sb_publishable_test") { install(Storage) },
    )

    @After fun tearDown() {
        WorkManagerImpl.setDelegate(null)
        db.close()
    }

    private fun picked(bytes: ByteArray): String =
        Uri.fromFile(File(app.filesDir, "picked-${UUID.randomUUID()}").apply { writeBytes(bytes) }).toString()

    /**
     * Channel c1, name report.pdf and type application/pdf are fixed, so tests vary only the
     * bytes, the URI and the declared size; passing size lets a test declare more bytes than the
     * file holds.
     */
    private suspend fun queue(bytes: ByteArray, uri: String = picked(bytes), size: Long = bytes.size.toLong()) =
        repository.queue("c1", uri, "report.pdf", "application/pdf", size, null, DestructTimer.Off, null, false)

    private suspend fun queued(bytes: ByteArray): MessageAttachmentEntity {
        assertEquals(RemoteResult.Success(Unit), queue(bytes))
        return db.attachmentDao().rowsForChannel("c1").single()
    }

    /**
     * The cast makes an unexpected Success end the test at this point.
     */
    private fun RemoteResult<*>.code() = (this as RemoteResult.Failure).code

    /**
     * For 600,000 random bytes the cache file must be exactly 600,016 bytes; its SHA-256 in
     * lowercase hex must equal ciphertextSha256, and sizeBytes keeps the plaintext length.
     * Queueing also writes the message body and an outbox row for that message.
     */
    @Test fun `a queued file is cached only as ciphertext and opens back to the same bytes`() = runBlocking {
        val plain = Random.nextBytes(600_000)
        val row = queued(plain)

        val cipher = File(row.encryptedCachePath!!).readBytes()
        assertEquals(plain.size + 16, cipher.size)
        val hash = MessageDigest.getInstance("SHA-256").digest(cipher).joinToString("") { "%02x".format(it) }
        assertEquals(hash, row.ciphertextSha256)
        assertEquals(plain.size.toLong(), row.sizeBytes)
        assertEquals("File: report.pdf", crypto.decryptMessage(db.messageDao().get(row.messageId)!!.encryptedBody))
        assertEquals(row.messageId, db.outboxDao().getForMessage(row.messageId)!!.messageId)

        // Opening with backgroundDownload true must mark the row Ready, write the same plaintext
        // to localUri and return a content URI under the app's .files authority.
        val opened = repository.openAttachment(row.id, backgroundDownload = true) as RemoteResult.Success
        val stored = db.attachmentDao().get(row.id)!!
        assertEquals("Ready", stored.status)
        assertArrayEquals(plain, File(stored.localUri!!).readBytes())
        assertTrue(opened.value.uri.startsWith("content://${app.packageName}.files/"))
    }

    @Test fun `a changed ciphertext, or one moved under another message, is refused`() = runBlocking {
        val row = queued(Random.nextBytes(1_000))
        val file = File(row.encryptedCachePath!!)
        val original = file.readBytes()

        // Changing one byte keeps the length but changes the SHA-256, so opening is refused with
        // ATTACHMENT_HASH_MISMATCH.
        file.writeBytes(original.copyOf().also { it[20] = (it[20] + 1).toByte() })
        assertEquals("ATTACHMENT_HASH_MISMATCH", repository.openAttachment(row.id, true).code())

        // Same bytes and hash, but bound to other ids: the GCM tag no longer verifies.
        file.writeBytes(original)
        // The bytes and hash are restored; only the messageId stored on the row now differs.
        db.attachmentDao().upsert(row.copy(messageId = "another-message"))
        assertEquals("ATTACHMENT_AUTHENTICATION_FAILED", repository.openAttachment(row.id, true).code())
        // No partial plaintext is left behind.
        assertTrue(File(app.cacheDir, "shared/attachments/${row.id}").listFiles().orEmpty().isEmpty())
    }

    /**
     * The first pick declares one byte over MAX_PLAINTEXT_BYTES while holding a single byte, so
     * the declared size alone is refused; the second points at a file never written. Neither may
     * leave a row, a pending outbox entry or a file in attachment_uploads.
     */
    @Test fun `an oversized or unreadable pick queues nothing`() = runBlocking {
        assertEquals("ATTACHMENT_TOO_LARGE", queue(byteArrayOf(1), size = AttachmentRepository.MAX_PLAINTEXT_BYTES + 1).code())
        assertEquals("ATTACHMENT_PREPARE_FAILED", queue(byteArrayOf(1), uri = Uri.fromFile(File(app.filesDir, "gone")).toString()).code())
        assertTrue(db.attachmentDao().rowsForChannel("c1").isEmpty())
        assertTrue(db.outboxDao().pending().isEmpty())
        assertTrue(File(app.cacheDir, "attachment_uploads").listFiles().orEmpty().isEmpty())
    }

    @Test fun `opening a send still in flight cancels it for good`() = runBlocking {
        // WorkManager's own in-memory test instance: WorkManager.initialize reads a resource of the
        // library, and library resources are not packaged in this build.
        val now = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(now).setTaskExecutor(now).build()
        val testWorkManager = Class.forName("androidx.work.impl.WorkManagerImplExtKt")
            .getMethod("createTestWorkManager", Context::class.java, Configuration::class.java, TaskExecutor::class.java)
            .invoke(null, app, config, WorkManagerTaskExecutor(now)) as WorkManagerImpl
        // From here WorkManagerImpl hands out this test instance; tearDown resets the delegate to
        // null.
        WorkManagerImpl.setDelegate(testWorkManager)
        val row = queued(Random.nextBytes(1_000))
        var transferCancelled = 0
        // The callback counts how many times the repository cancels the running transfer for this
        // row.
        AttachmentTransferCancellationRegistry.register(row.id) { transferCancelled++ }

        // Opened without backgroundDownload while the send is still queued: the callback must run
        // once, the row becomes Cancelled, the outbox row is removed and the message is Failed
        // with ATTACHMENT_CANCELLED.
        assertEquals("ATTACHMENT_CANCELLED", repository.openAttachment(row.id).code())

        assertEquals(1, transferCancelled)
        assertEquals("Cancelled", db.attachmentDao().get(row.id)!!.status)
        assertNull(db.outboxDao().getForMessage(row.messageId))
        val message = db.messageDao().get(row.messageId)!!
        assertEquals("Failed" to "ATTACHMENT_CANCELLED", message.status to message.safeErrorCode)
        // A download worker picking it up afterwards stops too.
        assertEquals("ATTACHMENT_CANCELLED", repository.openAttachment(row.id, true).code())
    }
}
