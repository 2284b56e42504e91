/*
 * Runs OutboxWorker.doWork once for each scripted drain outcome and compares the
 * ListenableWorker.Result it returns. runWith builds a new reflection proxy repository,
 * WorkerParameters and worker on each call. The single test checks three mappings. Success maps to
 * success, a retryable failure maps to retry, and any other failure maps to failure with only the
 * code stored under "safe_error".
 */
package com.evterio.comm.data.sync

import android.app.Application
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** How one outbox drain's outcome tells WorkManager to finish, back off or give up. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OutboxWorkerTest {
    private fun runWith(outcome: RemoteResult<Int>): ListenableWorker.Result {
        // Only syncPendingOutbox is reached; it returns at once, so no continuation is resumed.
        val remote = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RemoteMessagingRepository::class.java)) { _, method, _ ->
            check(method.name == "syncPendingOutbox") { "unexpected call ${method.name}" }
            outcome
        } as RemoteMessagingRepository
        // This executor runs each task directly on the calling thread, so no work is left waiting
        // on a background thread.
        val now = Executor { it.run() }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            now, Dispatchers.Unconfined, WorkManagerTaskExecutor(now), object : WorkerFactory() {
                // This factory is never asked for a worker, because the worker is constructed
                // directly below.
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
            },
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
        )
        return runBlocking { OutboxWorker(RuntimeEnvironment.getApplication(), params, remote).doWork() }
    }

    @Test fun `a drained outbox succeeds, a retryable failure backs off, any other fails with its code only`() {
        assertEquals(ListenableWorker.Result.success(), runWith(RemoteResult.Success(3)))
        // The code OUTBOX_RETRY_WAIT is retryable, so the result is retry, not failure.
        assertEquals(ListenableWorker.Result.retry(), runWith(RemoteResult.Failure("OUTBOX_RETRY_WAIT", "waiting", retryable = true)))
        assertEquals(
            ListenableWorker.Result.failure(workDataOf("safe_error" to "SESSION_REPLACED")),
            runWith(RemoteResult.Failure("SESSION_REPLACED", "signed out elsewhere", retryable = false)),
        )
    }
}
