package com.evterio.comm.jobs.messaging

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.feature.chat.AttachmentOpenState
import com.evterio.comm.feature.chat.AttachmentSendState
import com.evterio.comm.feature.chat.ChatChannelState
import com.evterio.comm.feature.chat.ChatViewModel
import com.evterio.comm.feature.chat.PhotoBatchItem
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel
import com.evterio.comm.feature.chat.voice.VoicePlaybackState
import com.evterio.comm.feature.chat.voice.VoiceRecordingState
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.feature.media.SecureMediaViewerActivity
import com.evterio.comm.jobs.StandInServerRule
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.backend.str

/**
 * Sending files and photos (view-once included), opening, saving and sharing received media, and
 * voice messages from the start: the app started from its manifest against the backend
 * stand-in, signed in as Ann, with Bob a trusted contact on a second device (see [MessagingStage]).
 * Sending and downloading run through the app's own OutboxWorker and AttachmentDownloadWorker as
 * its WorkManager schedules them.
 */
@RunWith(AppStartRunner::class)
class MediaJobTest {
    private lateinit var stage: MessagingStage

    /**
     * stage is assigned only once start() returns, so if start throws there is no activity to tear
     * down.
     */
    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    /** A file the user picks from the phone's storage. */
    private fun picked(name: String, content: ByteArray): File =
        File(stage.application.filesDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(content) }

    /** Ann's attachment rows at the server, oldest first. */
    private fun annAttachments() = backend.db.select("message_attachments") { it.str("sender_user_id") == stage.annId }

    @Test
    fun j14_j15_j16_filesPhotosAndVoiceGoBothWays() {
        stage = MessagingStage(backend).start()
        // The chat view model is built under key "chat" with channelId as its route argument, the
        // same way the navigation destination would get it.
        val channelId = stage.openChatWith(stage.bob)
        val chat = stage.viewModel<ChatViewModel>("chat", "channelId" to channelId)
        // The flows are collected on the activity's lifecycleScope, as the screen showing them
        // would collect them.
        val messages = stage.watch(chat.messages)
        val attachments = stage.watch(chat.attachments)
        // The return value is not kept; the flow is watched only so the wait on the next line can
        // see channelState change.
        stage.watch(chat.channelState)
        stage.frames { chat.channelState.value is ChatChannelState.Available }
        val conversation = stage.conversationWith(stage.bob)
        // The network is announced as validated before the first send is queued.
        stage.announceNetwork()

        // A file; the outbox worker uploads it and Bob's device opens it.
        val report = picked("report.pdf", "quarterly numbers".encodeToByteArray())
        // The size passed is the file's length, 17 bytes for "quarterly numbers". The arguments
        // are an empty caption, no destruct timer and false for view-once.
        chat.sendAttachment(Uri.fromFile(report).toString(), "report.pdf", "application/pdf", report.length(), "", DestructTimer.Off, null, false)
        stage.frames { chat.attachmentSend.value == AttachmentSendState.Queued }
        // The one-shot send state is consumed, as the screen would do after showing it, before the
        // next send is checked.
        chat.consumeAttachmentSendState()
        // The 60-second limit allows time for the outbox worker to upload the file and write its
        // attachment row at the server.
        stage.frames(60) { annAttachments().size == 1 }
        stage.frames { work("inrange-outbox") == WorkInfo.State.SUCCEEDED }
        // single() requires exactly one row of Ann's at this point. readAttachment fails if the
        // downloaded ciphertext's SHA-256 differs from the hash in the record.
        val (file, fileBytes) = stage.bob.readAttachment(annAttachments().single().str("message_id")!!)
        assertEquals("report.pdf" to "application/pdf", file.displayName to file.mimeType)
        assertEquals("quarterly numbers", fileBytes.decodeToString())
        // The local bubble counts as sent only once it carries the server's message id.
        stage.frames { messages.value.any { it.body == "File: report.pdf" && it.remoteMessageId != null } }

        // A photo batch with an empty photo is refused before anything is queued.
        val ridge = picked("ridge.jpg", byteArrayOf(1, 2, 3, 4))
        val lake = picked("lake.jpg", byteArrayOf(5, 6, 7))
        // The declared size of 0, not the file's 4 bytes, makes the batch invalid. The refusal is
        // synchronous, because the next line reads attachmentSend without waiting.
        chat.sendPhotoBatch(listOf(PhotoBatchItem(Uri.fromFile(ridge).toString(), "ridge.jpg", "image/jpeg", 0)), "", DestructTimer.Off, null, false)
        assertEquals(AttachmentSendState.BatchError(0, "Select valid photos before sending."), chat.attachmentSend.value)
        chat.consumeAttachmentSendState()
        // Two view-once photos with one caption: Bob gets both, marked view-once.
        chat.sendPhotoBatch(listOf(
            PhotoBatchItem(Uri.fromFile(ridge).toString(), "ridge.jpg", "image/jpeg", ridge.length()),
            PhotoBatchItem(Uri.fromFile(lake).toString(), "lake.jpg", "image/jpeg", lake.length()),
        ), "from the ridge", DestructTimer.Off, null, true)
        // BatchQueued carries the count of photos queued, here 2.
        stage.frames { chat.attachmentSend.value == AttachmentSendState.BatchQueued(2) }
        chat.consumeAttachmentSendState()
        // 3 rows is the one file plus the two photos.
        stage.frames(60) { annAttachments().size == 3 }
        // drop(1) skips the report.pdf row, since the rows come oldest first. The results are
        // keyed by display name, so the order of the two photo rows does not matter.
        val photos = annAttachments().drop(1).map { stage.bob.readAttachment(it.str("message_id")!!) }.associateBy({ it.first.displayName }, { it })
        assertTrue(photos.values.all { it.first.viewOnce })
        assertEquals("from the ridge", photos.getValue("ridge.jpg").first.caption)
        // lake.jpg comes back as its original 3 bytes after the upload, download and decrypt.
        assertArrayEquals(byteArrayOf(5, 6, 7), photos.getValue("lake.jpg").second)

        // Bob's photo arrives; opening it queues the download worker, then it opens in the
        // secure viewer, which saves and shares it.
        val photo = byteArrayOf(9, 8, 7, 6, 5)
        // Bob encrypts under a fresh key, uploads the file, sends the message that carries the
        // key, and then writes the attachment row.
        stage.bob.sendAttachment(conversation, photo, "summit.png", "image/png")
        stage.frames { attachments.value.any { it.displayName == "summit.png" } }
        val summit = attachments.value.first { it.displayName == "summit.png" }
        // The first open only queues the download, so this call yields no Ready open state.
        chat.openAttachment(summit.id)
        stage.frames(60) { attachments.value.first { it.id == summit.id }.status == "Ready" }
        // The unique work name is the prefix followed by the attachment's id.
        stage.frames { work("anonincog-attachment-download-${summit.id}") == WorkInfo.State.SUCCEEDED }
        // The attachment is now stored locally, so a second open produces
        // AttachmentOpenState.Ready.
        chat.openAttachment(summit.id)
        stage.frames { chat.attachmentOpen.value is AttachmentOpenState.Ready }
        val ready = chat.attachmentOpen.value as AttachmentOpenState.Ready
        chat.consumeAttachmentOpenState()
        val viewer = openViewer(ready)
        val screen = ScreenProbe(viewer)
        screen.frames { "Save Photo" in screen.labels() }
        assertTrue("ANONINCOG MEDIA" in screen.labels())
        screen.tap("Share")
        // Share starts a chooser, and the ACTION_SEND intent is wrapped inside it as EXTRA_INTENT.
        val chooser = shadowOf(viewer).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val shared = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared URI is read back through the content resolver and must give the 5 bytes Bob
        // sent.
        assertArrayEquals(photo, stage.application.contentResolver.openInputStream(shared)!!.use { it.readBytes() })
        screen.tap("Save Photo")
        val save = shadowOf(viewer).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
        val destination = File(stage.application.cacheDir, "saved-summit.png")
        // This stands in for the document picker's answer, a file URI in the cache dir, which the
        // viewer then writes the photo to.
        shadowOf(viewer).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(destination)))
        screen.frames { ShadowToast.getTextOfLatestToast() == "Photo saved" }
        assertArrayEquals(photo, destination.readBytes())

        // A view-once photo opens without save or share, and only once.
        stage.bob.sendAttachment(conversation, byteArrayOf(4, 4, 4), "once.jpg", "image/jpeg", viewOnce = true)
        stage.frames { attachments.value.any { it.displayName == "once.jpg" } }
        val once = attachments.value.first { it.displayName == "once.jpg" }
        chat.openAttachment(once.id)
        stage.frames(60) { attachments.value.first { it.id == once.id }.status == "Ready" }
        // Once the status is Ready, a second open produces the Ready state, the same as for the
        // earlier photo.
        chat.openAttachment(once.id)
        stage.frames { chat.attachmentOpen.value is AttachmentOpenState.Ready }
        val onceReady = chat.attachmentOpen.value as AttachmentOpenState.Ready
        // The view-once flag set by Bob carries through to the open state, and openViewer passes
        // it as the "view_once" extra.
        assertTrue(onceReady.viewOnce)
        chat.consumeAttachmentOpenState()
        val onceScreen = ScreenProbe(openViewer(onceReady))
        onceScreen.frames { "ANONINCOG · SAVE / SHARE BLOCKED" in onceScreen.labels() }
        assertFalse("Save Photo" in onceScreen.labels())
        // The attachment is first marked consumed and then cleaned up. After that its status turns
        // to "Opened" and any further open is refused with an Error.
        chat.markViewOnceConsumed(once.id)
        chat.cleanupViewOnceAttachment(once.id)
        stage.frames { attachments.value.first { it.id == once.id }.status == "Opened" }
        chat.openAttachment(once.id)
        stage.frames { chat.attachmentOpen.value is AttachmentOpenState.Error }
        assertEquals(AttachmentOpenState.Error("This View Once attachment has already been opened."), chat.attachmentOpen.value)
        chat.consumeAttachmentOpenState()

        // Without the microphone permission nothing records; a tap too short is dropped.
        val voice = stage.viewModel<VoiceMessageViewModel>("voice", "channelId" to channelId)
        // Without RECORD_AUDIO granted, startRecording returns false and leaves a Notice instead
        // of recording.
        assertFalse(voice.startRecording())
        assertEquals(VoiceRecordingState.Notice("Microphone permission is required to record a voice message."), voice.recording.value)
        voice.consumeRecordingNotice()
        shadowOf(stage.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(voice.startRecording())
        // No looper time passes between start and release, so the recording is shorter than the
        // minimum.
        voice.releaseToSend(DestructTimer.Off, null)
        assertEquals(VoiceRecordingState.Notice("Recording was too short."), voice.recording.value)
        voice.consumeRecordingNotice()
        // Two seconds of speech: the microphone fills the file the recorder was told to write
        // (Robolectric's recorder records the path but writes nothing itself).
        assertTrue(voice.startRecording())
        // 2,000 bytes stand for the recording, each byte i set to i mod 251.
        val audio = ByteArray(2_000) { (it % 251).toByte() }
        // The private field "recorder" is read by reflection, so that its shadow can give the
        // output path the view model chose.
        val recorder = VoiceMessageViewModel::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(voice) as MediaRecorder
        File(shadowOf(recorder).outputPath).writeBytes(audio)
        // The main looper clock is advanced two seconds, and that is the length the recording is
        // measured at.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        voice.releaseToSend(DestructTimer.Off, null)
        stage.frames { voice.recording.value == VoiceRecordingState.Idle }
        // The voice note is told apart from the other rows by its mime type, audio/mp4.
        stage.frames(60) { annAttachments().any { it.str("mime_type") == "audio/mp4" } }
        val (voiceWire, voiceBytes) = stage.bob.readAttachment(annAttachments().first { it.str("mime_type") == "audio/mp4" }.str("message_id")!!)
        assertTrue(voiceWire.displayName.startsWith("voice-"))
        // Bob decrypts exactly the bytes written into the recorder's output file.
        assertArrayEquals(audio, voiceBytes)

        // Bob's voice message plays at Ann's, and its speed steps up.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3_000, 0) }
        stage.bob.sendAttachment(conversation, ByteArray(900) { 7 }, "voice-bob.m4a", "audio/mp4")
        stage.frames { attachments.value.any { it.displayName == "voice-bob.m4a" } }
        val bobVoice = attachments.value.first { it.displayName == "voice-bob.m4a" }
        val playback = stage.watch(voice.playback)
        voice.togglePlayback(bobVoice.id)
        // The wait lasts until the playback state is Ready and playing; a state of any other type
        // reads as not yet.
        stage.frames(30) { (playback.value as? VoicePlaybackState.Ready)?.playing == true }
        assertEquals(3_000L, (playback.value as VoicePlaybackState.Ready).durationMs)
        // One cycle from the starting speed gives 1.5.
        voice.cyclePlaybackSpeed(bobVoice.id)
        assertEquals(1.5f, (playback.value as VoicePlaybackState.Ready).speed)
        // Playback is stopped before the test ends.
        voice.stopPlayback()
    }

    /** The state of the app's last run of unique work [name], as its WorkManager reports it. */
    private fun work(name: String): WorkInfo.State? =
        WorkManager.getInstance(stage.application).getWorkInfosForUniqueWork(name).get().lastOrNull()?.state

    /** The secure viewer, started with the intent the chat's open effect builds for a ready attachment. */
    private fun openViewer(ready: AttachmentOpenState.Ready): SecureMediaViewerActivity =
        Robolectric.buildActivity(SecureMediaViewerActivity::class.java,
            Intent(stage.application, SecureMediaViewerActivity::class.java)
                .setDataAndType(Uri.parse(ready.uri), ready.mimeType)
                .putExtra("view_once", ready.viewOnce)
                .putExtra("attachment_id", ready.attachmentId)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        ).setup().get()

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
