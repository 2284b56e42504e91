/*
 * Wraps storage bucket upload and authenticated download as extension functions that take a
 * java.io.File, with an empty options block by default so callers can omit it.
 */
package com.evterio.comm.feature.updates

import io.github.jan.supabase.storage.BucketApi
import io.github.jan.supabase.storage.DownloadOptionBuilder
import io.github.jan.supabase.storage.FileUploadResponse
import io.github.jan.supabase.storage.UploadOptionBuilder
import io.github.jan.supabase.storage.downloadAuthenticatedTo
import io.github.jan.supabase.storage.upload

import java.io.File

/**
 * Returns the upload response from the forwarded call.
 */
suspend fun BucketApi.upload(
    path: String,
    file: File,
    options: UploadOptionBuilder.() -> Unit = {},
): FileUploadResponse = upload(path, file, options)

suspend fun BucketApi.downloadAuthenticatedTo(
    path: String,
    file: File,
    options: DownloadOptionBuilder.() -> Unit = {},
) {
    // Forwards path, file and options unchanged, and this wrapper returns Unit.
    downloadAuthenticatedTo(path, file, options)
}
