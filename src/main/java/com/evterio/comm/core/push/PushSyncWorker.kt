/*
 * Turns a push wake into targeted local sync work: the companion's enqueue schedules one unique
 * WorkManager job per wake event, and doWork later checks the signed-in user and routes by kind.
 * Message wakes fetch the referenced message (falling back to a conversation sync), verify it
 * against local channel state, then post or refresh a notification. Pairing wakes resync requests,
 * contacts and conversations, then notify about new incoming requests. Failures are mapped onto
 * WorkManager results by exception message, so the exception strings thrown in the sync helpers
 * decide whether a job is retried, failed or finished.
 */
package com.evterio.comm.core.push

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evterio.comm.R
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.core.update.UpdateCheckWorker
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.PairingRequestDao
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.trustStatusOf
import com.evterio.comm.domain.repository.ContactRemoteDataSource
import com.evterio.comm.domain.repository.ConversationRemoteDataSource
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.PairingRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Dependencies arrive through Hilt assisted injection; context and params come from WorkManager,
 * and the rest are application-scoped collaborators.
 */
@HiltWorker
class PushSyncWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val auth: SupabaseAuthManager,
    private val messages: MessageRemoteDataSource,
    private val conversations: ConversationRemoteDataSource,
    private val contactsRemote: ContactRemoteDataSource,
    private val pairing: PairingRemoteDataSource,
    private val messageDao: MessageDao,
    private val channelDao: ChannelDao,
    private val contactDao: ContactDao,
    private val pairingDao: PairingRequestDao,
    private val notifications: AnonIncogNotificationCenter,
    private val receipts: PushReceiptAcknowledger,
    private val wakeNotifications: PushWakeNotificationPoster,
    private val diagnostics: SafeDiagnostics,
    private val runtime: PushRuntimeState
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Missing input is treated as permanent. Either key being absent or blank ends the job as
        // failed, with no retry.
        val kind = inputData.getString(KEY_KIND).orEmpty()
        val eventId = inputData.getString(KEY_EVENT_ID).orEmpty()
        if (kind.isBlank() || eventId.isBlank()) return Result.failure()
        // Authentication problems are treated as transient and retried, because the wake stays
        // valid once a session returns.
        if (!auth.ensureAuthenticated()) return Result.retry()
        val user = auth.remoteUserId() ?: return Result.retry()
        // Wakes addressed to a different signed-in user are dropped as done.
        val recipient = inputData.getString(KEY_RECIPIENT_USER_ID).orEmpty()
        if (recipient.isNotBlank() && recipient != user) return Result.success()
        // Pending receipts are flushed before this event's own sync, so earlier acknowledgements
        // go out first.
        receipts.flushPending()

        // runCatching is inline, so the return in the else branch below leaves doWork directly
        // with failure and skips the mapping in getOrElse.
        return runCatching {
            when (kind) {
                "message" -> syncMessage(
                    user = user,
                    remoteMessageId = eventId,
                    expectedConversationId = inputData.getString(KEY_CONVERSATION_ID).orEmpty()
                ).also { receipts.acknowledge(eventId, PushReceiptStage.DeviceSynced) }
                "call" -> run {
                    // Calls are only acknowledged here; no call handling happens in this worker.
                    wakeNotifications.cancel(eventId)
                    receipts.acknowledge(eventId, PushReceiptStage.DeviceSynced)
                    diagnostics.record(
                        "PUSH_CALL",
                        "IGNORED_CALLS_V2_HANDOFF · ${eventId.take(8)}"
                    )
                }
                "pairing" -> syncPairing(user)
                else -> return Result.failure()
            }
            // This is reached only when the chosen branch completed without throwing.
            runtime.markSync()
            diagnostics.record(
                "PUSH_SYNC",
                "${kind.uppercase(Locale.ROOT)}_COMPLETE · FCM_FID targeted sync complete · ${eventId.take(8)}"
            )
            Result.success()
        }.getOrElse { throwable ->
            diagnostics.recordException("push_sync:$kind", throwable)
            // Only an exception whose message is exactly "MESSAGE_NOT_FOUND" ends the work as
            // done. A non-retryable conversation sync failure ends the work as failed. Every other
            // failure, including mismatch and retryable sync errors, is retried with the
            // 30 s exponential backoff.
            when (throwable.message) {
                "MESSAGE_NOT_FOUND" -> Result.success()
                "CONVERSATION_SYNC_FAILED" -> Result.failure()
                else -> Result.retry()
            }
        }
    }


    // Expedited message wakes run as a foreground service before Android 12, which needs this.
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // The channels are ensured before the builder refers to the messages channel id.
        wakeNotifications.ensureChannels()
        // The notification id is the hash of a string built from the event id, so the same event
        // always gets the same id.
        return ForegroundInfo(
            "push-sync-fg:${inputData.getString(KEY_EVENT_ID)}".hashCode(),
            NotificationCompat.Builder(applicationContext, "anonincog_messages")
                .setSmallIcon(R.drawable.ic_stat_anonincog)
                .setContentTitle("AnonIncog Comms")
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build(),
        )
    }

    /**
     * Throws with a coded message on any sync or consistency problem, and doWork turns that
     * message into a result. It returns quietly when the signed-in user has changed or the message
     * is outgoing.
     */
    private suspend fun syncMessage(
        user: String,
        remoteMessageId: String,
        expectedConversationId: String
    ) {
        // The user is checked again here, and once more after the network calls, so a sign-out or
        // account switch partway through leaves no notification behind.
        if (auth.remoteUserId() != user) return
        // The unread count is taken before any sync, so the difference afterwards counts only what
        // this sync added.
        val unreadBefore = messageDao.unreadIncomingCount()
        // Fetch the message referenced by the wake first; fall back to a
        // conversation sync only if it is still missing locally.
        syncTargetedMessage(remoteMessageId)
        val immediate = messageDao.getByRemoteId(remoteMessageId)
        val target = if (immediate != null) {
            immediate
        } else {
            // A retryable failure throws its code as the message, which doWork retries unless that
            // text matches one of its special cases. A non-retryable failure throws
            // CONVERSATION_SYNC_FAILED, which fails the job.
            when (val result = conversations.syncConversations(user)) {
                is RemoteResult.Success -> Unit
                is RemoteResult.Failure -> if (result.retryable) {
                    throw IllegalStateException(result.code.toString())
                } else {
                    throw IllegalStateException("CONVERSATION_SYNC_FAILED")
                }
            }
            // The targeted fetch is repeated after the conversation sync. If the message is still
            // absent, TARGET_MESSAGE_NOT_PERSISTED leads to a retry.
            syncTargetedMessage(remoteMessageId)
            messageDao.getByRemoteId(remoteMessageId)
        } ?: throw IllegalStateException("TARGET_MESSAGE_NOT_PERSISTED")

        // The channel must exist even for outgoing messages, because this lookup runs before the
        // outgoing check.
        val channel = channelDao.get(target.channelId)
            ?: throw IllegalStateException("TARGET_CHANNEL_NOT_PERSISTED")
        if (target.outgoing) return
        if (auth.remoteUserId() != user) return
        if (
            expectedConversationId.isNotBlank() &&
            channel.remoteConversationId != expectedConversationId
        ) {
            diagnostics.record(
                "PUSH_SYNC",
                "CONVERSATION_REFERENCE_MISMATCH · Message push conversation reference did not match local state"
            )
            throw IllegalStateException("CONVERSATION_REFERENCE_MISMATCH")
        }
        // The per-channel count decides whether a notification is shown at all, while the global
        // count only sizes it.
        val unreadAfter = messageDao.unreadIncomingCount()
        val unreadForChannel = messageDao.unreadIncomingCountForChannel(target.channelId)
        // A sender label comes from the linked contact's primary identity only when the channel
        // has a remote contact id and that contact is stored locally.
        val contactName = channel.remoteContactId?.let { contactDao.get(it) }
            ?.let { ContactIdentity.primary(domain(it)) }
        if (unreadForChannel > 0 && target.status != "Read" && target.status != "Burned") {
            // Example: unread goes from 3 to 5, so newCount is 2. If the count did not grow
            // because the message was already stored, newCount is still 1. Without a contact name,
            // the channel name is used only for non-Direct channels, and otherwise the label is
            // null.
            notifications.showNewMessages(
                newCount = (unreadAfter - unreadBefore).coerceAtLeast(1),
                channelId = target.channelId,
                messageId = target.id,
                senderLabel = contactName ?: channel.name.takeIf { channel.type != "Direct" }
            )
        } else {
            // A read or burned target, or a channel with nothing unread, only refreshes that
            // channel's existing notification.
            notifications.refreshMessagesForChannel(target.channelId)
        }
        // Only the branch that reaches the end of this method cancels the wake notification. The
        // early returns above leave it in place.
        wakeNotifications.cancel(remoteMessageId)
    }

    /**
     * Any failure, retryable or not, is rethrown with its code as the message. doWork then decides
     * the result from that text.
     */
    private suspend fun syncTargetedMessage(remoteMessageId: String) {
        when (val result = messages.syncMessage(remoteMessageId)) {
            is RemoteResult.Success -> Unit
            is RemoteResult.Failure -> throw IllegalStateException(result.code.toString())
        }
    }

    /**
     * The three remote calls run in order and their results are ignored, so only an exception
     * stops this method.
     */
    private suspend fun syncPairing(user: String) {
        // Example: 1 pending before and 3 after gives a notification for 2 requests. A count that
        // stays the same or drops shows nothing.
        val before = pairingDao.incomingPendingCount()
        pairing.syncRequests(user)
        contactsRemote.syncContacts(user)
        conversations.syncConversations(user)
        val after = pairingDao.incomingPendingCount()
        if (after > before) notifications.showPairingRequests(after - before)
    }

    /**
     * Maps the stored contact field by field into the domain model, converting the stored trust
     * status through trustStatusOf.
     */
    private fun domain(entity: ContactEntity) = InRangeContact(
        id = entity.id,
        deviceId = entity.deviceId,
        callsign = entity.callsign,
        displayName = entity.displayName,
        publicIdentityKey = entity.publicIdentityKey,
        keyFingerprint = entity.keyFingerprint,
        trustStatus = trustStatusOf(entity.trustStatus),
        createdAt = entity.createdAt,
        remoteUserId = entity.remoteUserId,
        keyAlgorithm = entity.keyAlgorithm,
        keyVersion = entity.keyVersion,
        lastRemoteSyncAt = entity.lastRemoteSyncAt,
        isFavorite = entity.isFavorite,
        isIce = entity.isIce,
        privateNickname = entity.privateNickname,
        anonId = entity.anonId,
        username = entity.username
    )

    companion object {
        private const val KEY_KIND = "kind"
        private const val KEY_EVENT_ID = "event_id"
        private const val KEY_CONVERSATION_ID = "conversation_id"
        private const val KEY_RECIPIENT_USER_ID = "recipient_user_id"

        // Only Message and Pairing wakes reach the builder below. AppUpdate hands off to the
        // update-check worker, and the other kinds return without scheduling anything.
        fun enqueue(context: Context, event: PushWakeEvent) {
            when (event) {
                is PushWakeEvent.AppUpdate -> {
                    UpdateCheckWorker.enqueueNow(context)
                    return
                }
                // Call and AI wakes enqueue no sync work.
                is PushWakeEvent.Call,
                is PushWakeEvent.AiMessage -> {
                    return
                }
                is PushWakeEvent.Message,
                is PushWakeEvent.Pairing -> Unit
            }
            // Pairing wakes carry empty conversation and recipient values, which doWork treats as
            // "no constraint".
            val kind = if (event is PushWakeEvent.Message) "message" else "pairing"
            val data = workDataOf(
                KEY_KIND to kind,
                KEY_EVENT_ID to event.eventId,
                KEY_CONVERSATION_ID to (event as? PushWakeEvent.Message)?.conversationId.orEmpty(),
                KEY_RECIPIENT_USER_ID to (event as? PushWakeEvent.Message)?.recipientUserId.orEmpty()
            )
            // Every job needs a network connection. Retries back off exponentially from 30
            // seconds.
            val request = OneTimeWorkRequestBuilder<PushSyncWorker>()
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            // The builder is changed in place, so the result does not need to be reassigned. When
            // expedited quota runs out, the job runs as normal work instead of being dropped.
            if (event is PushWakeEvent.Message) {
                request
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            // The unique name combines kind, recipient (or "legacy" when a message has a null
            // recipient; pairing always uses "legacy") and event id. With KEEP, a repeated wake
            // for the same event is ignored while earlier work for it is still unfinished.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "anonincog-push:$kind:${(event as? PushWakeEvent.Message)?.recipientUserId ?: "legacy"}:${event.eventId}",
                ExistingWorkPolicy.KEEP,
                request.build()
            )
        }
    }
}
