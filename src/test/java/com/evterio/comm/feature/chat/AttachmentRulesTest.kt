/*
 * Exercises the chat model's attachment sending and opening through ChatFixture, which supplies
 * the view model and the local database the tests query afterwards. Photos are small real files in
 * the cache directory passed as file URIs, and a missing file is a URI built for a name that was
 * never written. Each send is followed by settledSend, and the final send state together with the
 * queued message and attachment rows shows what was accepted. The fixture is closed after every
 * test.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import android.net.Uri
import com.evterio.comm.domain.model.DestructTimer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Sending files and photos: the batch limits, what the composer is told, and view-once. The
 * attachments go through the real attachment store into the local database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AttachmentRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val fixture = ChatFixture(context)
    private val vm = fixture.vm

    @After
    fun close() = fixture.close()

    /**
     * Writes 64 bytes valued 0 to 63, so the file is not empty and its size matches photo's
     * default of 64.
     */
    private fun photoFile(name: String): String {
        val file = File(context.cacheDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }
        return Uri.fromFile(file).toString()
    }

    /**
     * By default the item points at a real written file with JPEG type and 64 bytes; any one
     * default can be overridden to make a single item invalid.
     */
    private fun photo(name: String, uri: String = photoFile(name), mime: String = "image/jpeg", size: Long = 64) =
        PhotoBatchItem(uri, name, mime, size)

    private fun queuedRows() = runBlocking { fixture.db.messageDao().rowsForChannel(CHANNEL_ID) }

    /**
     * Waits until the send state is no longer Preparing; Idle, Queued or any error all end the
     * wait.
     */
    private fun settledSend() = settleUntil { vm.attachmentSend.value != AttachmentSendState.Preparing }

    @Test
    fun aBatchOfMoreThanTwentyOrNoPhotosIsIgnored() {
        // Twenty-one items is one over the limit of twenty, and the empty batch is the other
        // rejected case; neither changes the state from Idle or queues anything.
        vm.sendPhotoBatch((1..21).map { photo("p$it.jpg") }, "", DestructTimer.Off, null, false)
        vm.sendPhotoBatch(emptyList(), "", DestructTimer.Off, null, false)
        settleUntil { true }
        assertEquals(AttachmentSendState.Idle, vm.attachmentSend.value)
        assertTrue(queuedRows().isEmpty())
    }

    @Test
    fun oneInvalidItemRejectsTheWholeBatchBeforeAnythingIsQueued() {
        val batch = listOf(photo("a.jpg"), photo("notes.pdf", mime = "application/pdf"))
        vm.sendPhotoBatch(batch, "", DestructTimer.Off, null, false)
        // Validation is synchronous: BatchError with 0 queued can be read right after the call.
        assertEquals(AttachmentSendState.BatchError(0, "Select valid photos before sending."), vm.attachmentSend.value)
        // Clears the error so the next result is not mistaken for this one.
        vm.consumeAttachmentSendState()
        // A declared size of zero makes the item invalid, just as a wrong type does.
        vm.sendPhotoBatch(listOf(photo("empty.jpg", size = 0)), "", DestructTimer.Off, null, false)
        assertEquals(AttachmentSendState.BatchError(0, "Select valid photos before sending."), vm.attachmentSend.value)
        assertTrue(queuedRows().isEmpty())
    }

    @Test
    fun onlyTheFirstPhotoCarriesTheCaptionAndAllShareTimerReplyAndViewOnce() {
        // Caption "Look", a one-hour timer, a reply to m-0 and view-once, all for both photos.
        vm.sendPhotoBatch(listOf(photo("a.jpg"), photo("b.jpg")), "Look", DestructTimer.Hour1, "m-0", true)
        settledSend()
        assertEquals(AttachmentSendState.BatchQueued(2), vm.attachmentSend.value)
        val rows = queuedRows()
        // The bodies are decoded as text and sorted because row order is not asserted; the second
        // photo carries "Photo" instead of the caption.
        assertEquals(listOf("Look", "Photo"), rows.map { String(it.encryptedBody) }.sorted())
        assertTrue(rows.all { it.destructTimer == "Hour1" && it.replyToId == "m-0" })
        val attachments = runBlocking { fixture.db.attachmentDao().rowsForChannel(CHANNEL_ID) }
        assertTrue(attachments.size == 2 && attachments.all { it.viewOnce })
    }

    @Test
    fun aBatchWithFailuresReportsHowManyWereQueued() {
        // A URI for a file that was never written, so reading it fails during the send.
        val missing = Uri.fromFile(File(context.cacheDir, "gone.jpg")).toString()
        // One unreadable item among three: two are queued, and the error counts one failure.
        vm.sendPhotoBatch(listOf(photo("a.jpg"), photo("gone.jpg", uri = missing), photo("c.jpg")), "", DestructTimer.Off, null, false)
        settledSend()
        assertEquals(
            AttachmentSendState.BatchError(2, "1 photos could not be sent. Check the connection and try again."),
            vm.attachmentSend.value,
        )
        assertEquals(2, queuedRows().size)

        vm.consumeAttachmentSendState()
        // With nothing queued, the message switches to the single-photo failure wording.
        vm.sendPhotoBatch(listOf(photo("gone.jpg", uri = missing)), "", DestructTimer.Off, null, false)
        settledSend()
        assertEquals(
            AttachmentSendState.BatchError(0, "Photo send failed. Check the connection and try again."),
            vm.attachmentSend.value,
        )
    }

    @Test
    fun aFileOverTheSizeLimitIsRefusedBeforeItIsRead() {
        // The declared size is 2 GiB while the file holds only 64 bytes, so the refusal comes from
        // the size passed in, not from reading the file.
        vm.sendAttachment(photoFile("big.bin"), "big.bin", "application/octet-stream", 2L * 1024 * 1024 * 1024, "", DestructTimer.Off, null, false)
        settledSend()
        assertEquals(AttachmentSendState.Error("The attachment is too large to send."), vm.attachmentSend.value)
        assertTrue(queuedRows().isEmpty())
    }

    @Test
    fun aViewOnceAttachmentCannotBeOpenedOnceConsumed() {
        vm.sendAttachment(photoFile("once.jpg"), "once.jpg", "image/jpeg", 64, "", DestructTimer.Off, null, true)
        settledSend()
        assertEquals(AttachmentSendState.Queued, vm.attachmentSend.value)
        val attachment = runBlocking { fixture.db.attachmentDao().rowsForChannel(CHANNEL_ID) }.single()
        assertTrue(attachment.viewOnce)

        // The wait below watches the stored consumedAt, so the open is tried only after
        // consumption has been saved.
        vm.markViewOnceConsumed(attachment.id)
        settleUntil { runBlocking { fixture.db.attachmentDao().get(attachment.id) }?.consumedAt != null }
        vm.openAttachment(attachment.id)
        settleUntil { vm.attachmentOpen.value !is AttachmentOpenState.Working }
        assertEquals(
            AttachmentOpenState.Error("This View Once attachment has already been opened."),
            vm.attachmentOpen.value,
        )
    }

    @Test
    fun anUnknownAttachmentOpensAsAnError() {
        // An id with no stored attachment.
        vm.openAttachment("missing")
        settleUntil { vm.attachmentOpen.value !is AttachmentOpenState.Working }
        assertEquals(AttachmentOpenState.Error("Attachment is unavailable."), vm.attachmentOpen.value)
    }
}
