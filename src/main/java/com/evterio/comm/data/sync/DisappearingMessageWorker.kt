/*
 * Finds the messages whose burn time has passed and erases each one locally. It then corrects the
 * unread state and notifications of every channel it touched. The worker always ends by asking the
 * scheduler to plan the next run and always reports success.
 */
package com.evterio.comm.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File

/**
 * Burns disappearing messages that are due. Outgoing messages that already
 * have a remote id keep their attachment rows and are handed to
 * [DisappearingRemoteCleanupWorker] for remote deletion.
 */
class DisappearingMessageWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val messages: MessageDao,
    private val attachments: MessageAttachmentDao,
    private val outbox: OutboxMessageDao,
    private val channels: ChannelDao,
    private val notifications: AnonIncogNotificationCenter,
    private val scheduler: DisappearingMessageScheduler,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Due status is judged against the device wall clock at the start of the run.
        val due = messages.dueForBurn(System.currentTimeMillis())
        if (due.isEmpty()) {
            // Rescheduling also happens when nothing is due, so later burns still get a run.
            scheduler.scheduleNext()
            return Result.success()
        }

        // A set, so a channel with several burned messages is recounted only once.
        val affectedChannels = mutableSetOf<String>()
        var needsRemoteRetry = false
        due.forEach { message ->
            // Delete the cached attachment file; failures are ignored.
            attachments.getForMessage(message.id)?.encryptedCachePath?.let { path ->
                runCatching {
                    val file = File(path)
                    if (file.exists()) file.delete()
                }
            }

            messages.burnById(message.id, ByteArray(0))
            outbox.deleteForMessage(message.id)
            affectedChannels += message.channelId

            // A blank or null remote id counts as never sent, so that message's attachment rows
            // are deleted at once.
            val keepTombstone = message.outgoing &&
                !message.remoteMessageId.isNullOrBlank()
            if (keepTombstone) needsRemoteRetry = true
            else attachments.deleteForMessage(message.id)
        }

        // Counts are read after all burns, so burned incoming messages no longer count as unread.
        affectedChannels.forEach { channelId ->
            val count = messages.unreadIncomingCountForChannel(channelId)
            channels.setUnread(channelId, count)
            notifications.refreshMessagesForChannel(channelId)
        }

        // Enqueued at most once per run, after the loop, however many messages need remote
        // deletion.
        if (needsRemoteRetry) DisappearingRemoteCleanupWorker.enqueue(applicationContext)
        scheduler.scheduleNext()
        return Result.success()
    }
}
