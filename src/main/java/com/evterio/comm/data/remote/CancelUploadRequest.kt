/*
 * Cancels the given resumable upload when invoked, suspending until cancellation returns.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.storage.resumable.ResumableUpload

internal class CancelUploadRequest(
    private val upload: ResumableUpload
) {
    suspend operator fun invoke() {
        upload.cancel()
    }
}
