/*
 * Holds a prepared media file with its display metadata and turns the file into a shareable
 * content URI.
 */
package com.evterio.comm.feature.updates

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

/** A media file prepared for Updates, plus its display metadata. */
data class PreparedUpdateMedia(
    val file: File,
    val kind: String,
    val mimeType: String,
    val sizeBytes: Long,
    val displayName: String,
    val durationMs: Long = 0L,
) {
    /**
     * The authority is the package name plus ".files"; FileProvider throws
     * IllegalArgumentException if no provider declares it or the file lies outside its paths.
     */
    fun shareUri(context: Context): Uri = FileProvider.getUriForFile(
        context,
        context.packageName + ".files",
        file,
    )
}
