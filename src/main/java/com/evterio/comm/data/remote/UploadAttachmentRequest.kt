/*
 * Uploads the encrypted attachment file to the bucket at the row's storage path as raw
 * octet-stream bytes and returns the storage response.
 */
package com.evterio.comm.data.remote

import io.github.jan.supabase.storage.BucketApi
import io.github.jan.supabase.storage.FileUploadResponse
import io.github.jan.supabase.storage.upload
import io.ktor.http.ContentType

import java.io.File

internal class UploadAttachmentRequest(
    private val storageBucket: BucketApi,
    private val remoteAttachmentRow: MessageAttachmentWriteRow,
    private val encryptedAttachmentFile: File
) {
    suspend operator fun invoke(): FileUploadResponse {
        return storageBucket.upload(remoteAttachmentRow.storagePath, encryptedAttachmentFile) {
            // With upsert off, an existing object at that path is not overwritten and the upload
            // fails instead.
            upsert = false
            contentType = ContentType.Application.OctetStream
        }
    }
}
