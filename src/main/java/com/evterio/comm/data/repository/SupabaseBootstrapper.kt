/*
 * Starts the backend in order: reconnect, then refresh multi-device sync, send pending outbox
 * items and refresh the push token. Both start and resumeForeground run under one shared mutex, so
 * the two never overlap. After a successful start, further start calls within 30 seconds are
 * skipped unless recovery is forced.
 */
package com.evterio.comm.data.repository

import android.os.SystemClock
import com.evterio.comm.core.push.CommsPushTokenRegistrar
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository
import com.evterio.comm.domain.repository.RealtimeConnectionManager
import com.evterio.comm.domain.repository.RemoteResult
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class SupabaseBootstrapper @Inject constructor(
    private val remote: SupabaseMessagingRepository,
    private val pushTokens: CommsPushTokenRegistrar,
    private val realtime: RealtimeConnectionManager,
    private val multiDeviceSync: MultiDeviceChatSyncRepository,
) {
    private val startMutex = Mutex()
    /**
     * Zero means no start has succeeded yet; resumeForeground reads this outside the lock.
     */
    @Volatile private var lastSuccessfulStartAt = 0L
    private companion object {
        const val MIN_START_GAP_MS = 30_000L
    }

    suspend fun start(forceRecovery: Boolean = false) {
        startMutex.withLock {
            val nowElapsed = SystemClock.elapsedRealtime()
            // Example: last success at 100000 ms and now 120000 ms gives a gap of 20000, which is
            // under 30000, so the call returns.
            if (!forceRecovery && lastSuccessfulStartAt > 0L && nowElapsed - lastSuccessfulStartAt < MIN_START_GAP_MS) return
            val startupResult = remote.reconnectBackend()
            // A failed reconnect leaves the timestamp unchanged, so the next call retries without
            // being throttled.
            if (startupResult !is RemoteResult.Success) {
                return
            }
            // runCatching keeps a refresh failure from stopping the outbox sync and token refresh.
            runCatching { if (forceRecovery) multiDeviceSync.refreshAll(true) else multiDeviceSync.refreshAll() }
            remote.syncPendingOutbox()
            pushTokens.refreshCurrentToken()
            lastSuccessfulStartAt = SystemClock.elapsedRealtime()
        }
    }

    suspend fun resumeForeground() {
        if (lastSuccessfulStartAt <= 0L) {
            start()
            return
        }
        startMutex.withLock {
            realtime.connect()
            remote.syncPendingOutbox()
            pushTokens.refreshCurrentToken()
        }
    }
}
