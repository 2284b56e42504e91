/*
 * Turns Firebase registration callbacks and data pushes into persisted registration state,
 * background work, notifications and receipt acknowledgements. Registration changes are saved
 * through the registrar, and PushRegistrationWorker is enqueued only when that save reports
 * success. Each data push is either routed straight to ContactSosWakeWorker or parsed into a
 * PushWakeEvent, marked in the shared runtime state and dispatched by type, with message syncs
 * split between a foreground coroutine and a bounded blocking attempt backed by PushSyncWorker.
 * Call wakes go through handleCallWake, where notification id 7411 is used both to post and to
 * cancel the provisional incoming-call notification. Receipt acknowledgements are launched on the
 * IO scope after the synchronous work for each stage.
 */
package com.evterio.comm.core.push

import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.evterio.comm.core.callwake.AppForegroundTracker
import com.evterio.comm.core.callwake.IncomingCallLifecycleService
import com.evterio.comm.core.callwake.IncomingCallNotifications
import com.evterio.comm.core.callwake.IncomingCallTerminalSignal
import com.evterio.comm.core.callwake.IncomingCallWakeCoordinator
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.core.update.UpdateCheckWorker
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.feature.call.integration.CallsOnDemandSupport
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Hilt injects the lateinit fields when the service is created, so none of them may be read before
 * then.
 */
@AndroidEntryPoint
class AnonIncogFirebaseMessagingService : Hilt_AnonIncogFirebaseMessagingService() {
    @Inject lateinit var registrar: CommsPushTokenRegistrar
    @Inject lateinit var auth: SupabaseAuthManager
    @Inject lateinit var messages: MessageRemoteDataSource
    @Inject lateinit var messageDao: MessageDao
    @Inject lateinit var notifications: AnonIncogNotificationCenter
    @Inject internal lateinit var incomingCalls: IncomingCallWakeCoordinator
    @Inject lateinit var diagnostics: SafeDiagnostics
    @Inject lateinit var runtime: PushRuntimeState
    @Inject lateinit var receipts: PushReceiptAcknowledger
    @Inject lateinit var callsOnDemandSupport: CallsOnDemandSupport
    @Inject lateinit var wakeNotifications: PushWakeNotificationPoster

    // IO scope for background wake work. SupervisorJob + local
    // CoroutineExceptionHandler, so scope exceptions are recorded instead of
    // reaching the default uncaught exception handler.
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO +
            CoroutineExceptionHandler { _, throwable ->
                runCatching { diagnostics.recordException("fcm_scope_uncaught", throwable) }
            }
    )

    /**
     * A thrown exception counts the same as a false result, so nothing is handed to the worker and
     * only a diagnostic remains.
     */
    override fun onRegistered(installationId: String) {
        super.onRegistered(installationId)
        val persisted = runCatching { registrar.rememberInstallationId(installationId, enabled = true) }
            .onFailure { diagnostics.recordException("fcm_register_persist", it) }
            .getOrDefault(false)
        if (persisted) {
            PushRegistrationWorker.enqueue(applicationContext)
            diagnostics.record("push", "Firebase registration handed to durable worker")
        }
    }

    /**
     * Mirrors onRegistered but stores the id with enabled = false, so the same worker carries out
     * the unregistration.
     */
    override fun onUnregistered(installationId: String) {
        super.onUnregistered(installationId)
        val persisted = runCatching { registrar.rememberInstallationId(installationId, enabled = false) }
            .onFailure { diagnostics.recordException("fcm_unregister_persist", it) }
            .getOrDefault(false)
        if (persisted) {
            PushRegistrationWorker.enqueue(applicationContext)
            diagnostics.record("push", "Firebase unregistration handed to durable worker")
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // contact_sos is routed before wake-event parsing.
        if (message.data["event_type"] == "contact_sos") {
            ContactSosWakeWorker.enqueue(
                applicationContext,
                id = message.data["event_id"] ?: "",
                recipient = message.data["recipient_user_id"] ?: "",
            )
            return
        }

        // A payload that does not parse gets only a diagnostic, with no runtime mark and no
        // receipt.
        val event = PushWakeEvent.parse(message.data) ?: run {
            diagnostics.record("push", "ignored invalid wake event")
            return
        }

        // The wake is marked before dispatch, so it is recorded even when the dispatch below
        // fails.
        runtime.markWake(event.eventId, "FCM_FID")
        diagnostics.record(
            "PUSH",
            "FCM_DEVICE_RECEIVED · FCM_FID wake received · ${event.eventId.take(8)} · " +
                "priority=${message.priority} original=${message.originalPriority}",
        )
        // This acknowledgement runs in its own coroutine, so the code does not order it against
        // the later-stage acknowledgements launched below.
        scope.launch {
            receipts.acknowledge(event.eventId, PushReceiptStage.DeviceReceived)
        }
        // Any exception from the branches below is caught and recorded, so none escapes the
        // callback.
        runCatching {
            when (event) {
                is PushWakeEvent.Message -> {
                    // In the foreground the sync runs asynchronously on the IO scope and the
                    // callback returns at once.
                    if (AppForegroundTracker.isForeground()) {
                        scope.launch {
                            // Notify only once the message row is persisted
                            // locally; otherwise hand the wake to the worker.
                            val localReady = runCatching {
                                // A Success alone is not enough: the row must also be found by
                                // remote id in the local DAO. A Failure logs its code, and an
                                // exception also counts as not ready.
                                when (val result = messages.syncMessage(event.eventId)) {
                                    is RemoteResult.Success -> messageDao.getByRemoteId(event.eventId) != null
                                    is RemoteResult.Failure -> {
                                        diagnostics.record(
                                            "PUSH_SYNC",
                                            "DIRECT_MESSAGE_DEFERRED · ${result.code} · ${event.eventId.take(8)}",
                                        )
                                        false
                                    }
                                }
                            }.onFailure {
                                diagnostics.recordException("push_sync_direct:message", it)
                            }.getOrDefault(false)
                            if (!localReady) {
                                // The worker takes over whenever the row is not present locally.
                                PushSyncWorker.enqueue(applicationContext, event)
                                return@launch
                            }

                            // The sync mark and the DeviceSynced receipt are sent even if the
                            // recipient check below then skips the notification.
                            runtime.markSync()
                            receipts.acknowledge(event.eventId, PushReceiptStage.DeviceSynced)
                            // Only notify for the signed-in recipient.
                            if (event.recipientUserId != null && event.recipientUserId != auth.remoteUserId()) {
                                return@launch
                            }
                            val posted = wakeNotifications.postGenericMessageWake(
                                eventId = event.eventId,
                                conversationId = event.conversationId,
                            )
                            // If posting returns false, no NotificationPosted receipt is sent,
                            // although the completion diagnostic below is still written.
                            if (posted) {
                                runtime.markNotificationPosted()
                                receipts.acknowledge(event.eventId, PushReceiptStage.NotificationPosted)
                            }
                            diagnostics.record(
                                "PUSH_SYNC",
                                "MESSAGE_DIRECT_COMPLETE · notification gated on local persistence · ${event.eventId.take(8)}",
                            )
                        }
                    } else {
                        // The worker is queued first so it stays in place whatever happens next.
                        // runBlocking then holds the callback thread for at most 8000 ms.
                        PushSyncWorker.enqueue(applicationContext, event)
                        runBlocking {
                            // Bounded direct sync; the worker queued above
                            // remains the fallback.
                            withTimeoutOrNull(8_000) {
                                // Each early return leaves the message to the queued worker.
                                if (!auth.ensureAuthenticated()) return@withTimeoutOrNull
                                val userId = auth.remoteUserId() ?: return@withTimeoutOrNull
                                if (
                                    event.recipientUserId != null &&
                                    event.recipientUserId != userId
                                ) return@withTimeoutOrNull
                                val synced = messages.syncMessage(event.eventId)
                                // The user id is read again after the sync, so no notification is
                                // posted if the signed-in account changed while the sync ran.
                                // Unlike the foreground path, this path does no DAO check and
                                // sends no DeviceSynced receipt.
                                if (synced !is RemoteResult.Success || auth.remoteUserId() != userId) {
                                    return@withTimeoutOrNull
                                }
                                val shown = wakeNotifications.postGenericMessageWake(
                                    eventId = event.eventId,
                                    conversationId = event.conversationId,
                                )
                                if (shown) {
                                    runtime.markNotificationPosted()
                                    receipts.acknowledge(event.eventId, PushReceiptStage.NotificationPosted)
                                }
                            }
                        }
                        // This is logged whether or not the direct attempt posted anything.
                        diagnostics.record(
                            "PUSH_SYNC",
                            "BACKGROUND_MESSAGE_SYNC_QUEUED · ${event.eventId.take(8)}",
                        )
                    }
                }
                is PushWakeEvent.AppUpdate -> {
                    // Post the update notification and let UpdateCheckWorker
                    // re-check right away.
                    notifications.showAppUpdate(
                        versionName = event.versionName ?: event.versionCode?.toString() ?: "new",
                        releaseNotes = event.releaseNotes,
                    )
                    // This mark is made as soon as showAppUpdate returns, without a
                    // posted/not-posted result.
                    runtime.markNotificationPosted()
                    UpdateCheckWorker.enqueueNow(applicationContext)
                    scope.launch {
                        receipts.acknowledge(event.eventId, PushReceiptStage.NotificationPosted)
                    }
                }
                is PushWakeEvent.AiMessage -> {
                    notifications.showAiMessage(event.aiMessageId)
                    runtime.markNotificationPosted()
                    scope.launch {
                        receipts.acknowledge(event.eventId, PushReceiptStage.NotificationPosted)
                    }
                }
                is PushWakeEvent.Call -> handleCallWake(event)
                is PushWakeEvent.Pairing -> {
                    // The pairing is left to PushSyncWorker.
                    PushSyncWorker.enqueue(applicationContext, event)
                    // No user-visible content.
                }
            }
        }.onFailure {
            // Never let a dispatch failure escape the callback.
            diagnostics.recordException("push_dispatch", it)
        }
    }

    /**
     * If no NotificationManager is available the method returns before any notification, service
     * stop or receipt. An action of "INVITE" starts the ringing path, and any other value takes
     * the terminal path.
     */
    private fun handleCallWake(event: PushWakeEvent.Call) {
        val callManager = getSystemService(NotificationManager::class.java) ?: return
        val isInvite = event.callAction == "INVITE"
        // Any non-invite action ends the ringing call.
        if (!isInvite) {
            // The terminal path publishes the end signal, removes the provisional notification
            // under the same id 7411 and stops the lifecycle service.
            IncomingCallTerminalSignal.publish(event.callId)
            callManager.cancel(7411)
            stopService(Intent(this, IncomingCallLifecycleService::class.java))
            var missedPosted = false
            // A missed-call notification is posted only when the event flags it. If posting
            // throws, the error is recorded and it counts as not posted.
            if (event.missedForRecipient) {
                missedPosted = runCatching {
                    val missedNotificationId =
                        IncomingCallNotifications.missedNotificationId(event.callId)
                    callManager.notify(
                        missedNotificationId,
                        IncomingCallNotifications.missed(
                            this@AnonIncogFirebaseMessagingService,
                            event.callId,
                            event.senderDisplayName.orEmpty(),
                            isVideo = event.callType == "VIDEO"
                        )
                    )
                    runtime.markNotificationPosted()
                    true
                }.onFailure {
                    diagnostics.recordException("PUSH_CALL_MISSED_NOTIFICATION", it)
                }.getOrDefault(false)
            }
            // The result is copied into a val so the coroutine captures a fixed value.
            val posted = missedPosted
            scope.launch {
                if (posted) {
                    receipts.acknowledge(event.eventId, PushReceiptStage.NotificationPosted)
                }
            }
            return
        }

        // A provisional notification is posted only when the app is in the background. In the
        // foreground the call is left to the coordinator alone.
        val foreground = AppForegroundTracker.isForeground()
        var provisionalPosted = false
        if (!foreground) {
            provisionalPosted = runCatching {
                IncomingCallNotifications.ensureChannels(this@AnonIncogFirebaseMessagingService)
                callManager.notify(
                    7411,
                    IncomingCallNotifications.provisionalIncoming(
                        this@AnonIncogFirebaseMessagingService,
                        event.callId,
                        event.sessionId.orEmpty(),
                        event.senderDisplayName.orEmpty(),
                        isVideo = event.callType == "VIDEO"
                    )
                )
                runtime.markNotificationPosted()
                true
            }.onFailure {
                diagnostics.recordException("PUSH_CALL_PROVISIONAL_NOTIFICATION", it)
            }.getOrDefault(false)
        }

        // On-demand call support is started before the coordinator handles the event.
        callsOnDemandSupport.start()
        val initialized = incomingCalls.handle(event)
        // If the coordinator does not initialize the call, the provisional notification is removed
        // so it does not stay up for a call that was not set up.
        if (!initialized && provisionalPosted) {
            callManager.cancel(7411)
        }
        val posted = provisionalPosted
        // Both receipts go out from one coroutine, so NotificationPosted is sent before
        // DeviceSynced when both apply.
        scope.launch {
            if (posted) {
                receipts.acknowledge(event.eventId, PushReceiptStage.NotificationPosted)
            }
            if (initialized) {
                receipts.acknowledge(event.eventId, PushReceiptStage.DeviceSynced)
            }
        }
    }
}
