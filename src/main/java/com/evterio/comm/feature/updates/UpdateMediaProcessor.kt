/*
 * Turns a content URI the user picked into a local cache file for a story. Photos are decoded,
 * rotated by their EXIF orientation, downscaled and re-encoded as JPEG under a size cap; videos
 * are copied byte for byte and checked for size and a readable duration. prepare picks the path
 * from the resolver's MIME type, and cropSquare and trimVideo then take the resulting
 * PreparedUpdateMedia and swap in a new file, deleting the previous one once the new one is
 * written. All outputs go to the shared/updates cache directory under random UUID names, and
 * trimming runs Media3 Transformer on the main thread, bridged into a coroutine.
 */
package com.evterio.comm.feature.updates

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object UpdateMediaProcessor {
    suspend fun prepare(context: Context, source: Uri): PreparedUpdateMedia =
        withContext(Dispatchers.IO) {
            // A null MIME type becomes an empty string, matches no branch and ends in the
            // unsupported-media error.
            val type = context.contentResolver.getType(source).orEmpty().lowercase()
            when {
                type.startsWith("image/") -> preparePhoto(context, source)
                type == "video/mp4" || type.startsWith("video/") -> prepareVideo(context, source)
                else -> error("Stories support photos and MP4 videos.")
            }
        }

    /**
     * mkdirs runs on every call, so the directory is recreated if the cache was cleared; its
     * return value is ignored.
     */
    private fun outputDir(context: Context): File =
        File(context.cacheDir, "shared/updates").apply { mkdirs() }

    private fun preparePhoto(context: Context, source: Uri): PreparedUpdateMedia {
        val resolver = context.contentResolver
        // The stream is opened three times because each read consumes it: once for EXIF
        // orientation, once for bounds only, and once for the real decode.
        val orientation = resolver.openInputStream(source).use { input ->
            requireNotNull(input) { "Selected photo could not be opened." }
            ExifInterface(input).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; an unreadable
        // image leaves them non-positive, which the require below rejects.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(source).use { input ->
            requireNotNull(input) { "Selected photo could not be opened." }
            BitmapFactory.decodeStream(input, null, bounds)
        }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Selected photo could not be decoded." }
        // Double the sample size until both decoded edges fit within 2560 px.
        var sample = 1
        // For example, 6000x4000 fails at sample 1 and 2 (3000 > 2560) and stops at 4, decoding
        // about 1500x1000.
        while (bounds.outWidth / sample > 2560 || bounds.outHeight / sample > 2560) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = resolver.openInputStream(source).use { input ->
            requireNotNull(input) { "Selected photo could not be opened." }
            BitmapFactory.decodeStream(input, null, options)
        } ?: error("Selected photo could not be decoded.")
        val oriented = applyExifOrientation(decoded, orientation)
        // applyExifOrientation returns the same instance for normal orientation, so the bitmap is
        // recycled only when a rotated copy replaced it.
        if (oriented !== decoded) decoded.recycle()
        // A 4000x3000 photo decodes at sample 2 to 2000x1500, which is already under 2048 and
        // comes back unchanged.
        val scaled = scaleToMax(oriented, 2048)
        if (scaled !== oriented) oriented.recycle()
        val out = File(outputDir(context), "photo-${UUID.randomUUID()}.jpg")
        writeJpegWithinLimit(scaled, out)
        scaled.recycle()
        return PreparedUpdateMedia(out, "photo", "image/jpeg", out.length(), "Photo")
    }

    private fun prepareVideo(context: Context, source: Uri): PreparedUpdateMedia {
        val out = File(outputDir(context), "video-${UUID.randomUUID()}.mp4")
        var size = 0L
        // Bytes are counted while streaming, so an oversized video stops at the first chunk past
        // 120,000,000 bytes, and the partial copy is deleted before the error.
        context.contentResolver.openInputStream(source).use { input ->
            requireNotNull(input) { "Selected video could not be opened." }
            out.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    size += read
                    if (size > 120_000_000L) {
                        out.delete()
                        error("Videos must be 120 MB or smaller after selection.")
                    }
                    output.write(buffer, 0, read)
                }
            }
        }
        // The message lambda runs only when the check fails, so the empty file is deleted just in
        // that case.
        require(size > 0) {
            out.delete()
            "Selected video is empty."
        }
        val retriever = MediaMetadataRetriever()
        // A missing or non-numeric duration becomes 0 and is rejected below; a setDataSource
        // failure deletes the copy and rethrows, and the retriever is released either way.
        val durationMs = try {
            retriever.setDataSource(out.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } catch (e: RuntimeException) {
            out.delete()
            throw e
        } finally {
            retriever.release()
        }
        require(durationMs > 0) {
            out.delete()
            "Selected video duration could not be read."
        }
        return PreparedUpdateMedia(
            file = out,
            kind = "video",
            mimeType = "video/mp4",
            sizeBytes = out.length(),
            displayName = "Video",
            durationMs = durationMs,
        )
    }

    suspend fun cropSquare(context: Context, media: PreparedUpdateMedia): PreparedUpdateMedia =
        withContext(Dispatchers.IO) {
            require(media.kind == "photo") { "Only photos can be cropped." }
            val decoded = BitmapFactory.decodeFile(media.file.absolutePath)
                ?: error("Photo could not be decoded for crop.")
            // The crop is centred on the longer edge: 3000x2000 gives side 2000, left 500, top 0.
            val side = minOf(decoded.width, decoded.height)
            val left = (decoded.width - side) / 2
            val top = (decoded.height - side) / 2
            val square = Bitmap.createBitmap(decoded, left, top, side, side)
            val scaled = scaleToMax(square, 2048)
            val out = File(outputDir(context), "photo-crop-${UUID.randomUUID()}.jpg")
            writeJpegWithinLimit(scaled, out)
            // Bitmaps are recycled only after the JPEG is written; scaled is recycled only if
            // scaleToMax made a new one.
            if (scaled !== square) scaled.recycle()
            square.recycle()
            decoded.recycle()
            // The input file is deleted after the new one exists; copy keeps kind and mimeType.
            media.file.delete()
            media.copy(file = out, sizeBytes = out.length(), displayName = "Cropped photo")
        }

    suspend fun trimVideo(
        context: Context,
        media: PreparedUpdateMedia,
        startMs: Long,
        endMs: Long,
    ): PreparedUpdateMedia {
        require(media.kind == "video") { "Only videos can be trimmed." }
        // The range must lie inside the recorded duration; the full range returns the same object
        // without re-encoding.
        require(startMs >= 0 && endMs > startMs && endMs <= media.durationMs) {
            "Invalid trim range."
        }
        if (startMs == 0L && endMs == media.durationMs) return media
        val output = File(outputDir(context), "video-trim-${UUID.randomUUID()}.mp4")
        // The Transformer is built, started and cancelled on the main thread, which gives it a
        // Looper for its listener callbacks.
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val mediaItem = MediaItem.Builder()
                    .setUri(Uri.fromFile(media.file))
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(startMs)
                            .setEndPositionMs(endMs)
                            .build()
                    )
                    .build()
                val edited = EditedMediaItem.Builder(mediaItem).build()
                val transformer = Transformer.Builder(context)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            // isActive stops a late callback from resuming a continuation that was
                            // already cancelled.
                            if (continuation.isActive) continuation.resume(Unit)
                        }
                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            // A failed export may leave a partial file, so it is removed before
                            // the exception reaches the caller.
                            output.delete()
                            if (continuation.isActive) continuation.resumeWithException(exportException)
                        }
                    })
                    .build()
                // Cancelling the coroutine stops the export and removes its output; runCatching
                // drops any exception thrown by cancel.
                continuation.invokeOnCancellation {
                    runCatching { transformer.cancel() }
                    output.delete()
                }
                transformer.start(edited, output.absolutePath)
            }
        }
        // The exported file is checked against the same 120 MB cap; if the check fails, only the
        // new output is deleted and the original file is kept.
        if (
            !output.exists() ||
            output.length() <= 0 ||
            output.length() > 120_000_000L
        ) {
            output.delete()
            throw IllegalArgumentException("Trimmed video is missing or exceeds 120 MB.")
        }
        media.file.delete()
        // The duration comes from the requested range, not from the output: 2000 to 7000 ms gives
        // 5000.
        return media.copy(
            file = output,
            sizeBytes = output.length(),
            displayName = "Trimmed video",
            durationMs = endMs - startMs,
        )
    }

    /**
     * Each EXIF case maps to a matrix; flips combine a rotation with a horizontal mirror, so
     * FLIP_VERTICAL is 180 degrees then mirrored. Normal or unknown values return the source
     * itself, which callers detect by identity.
     */
    private fun applyExifOrientation(source: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return source
        }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun scaleToMax(source: Bitmap, maxEdge: Int): Bitmap {
        val largestEdge = max(source.width, source.height)
        if (largestEdge <= maxEdge) return source
        // For 3000x1500 and maxEdge 2048, the ratio is about 0.683, giving 2048x1024;
        // coerceAtLeast keeps a very thin image from reaching zero width.
        val ratio = maxEdge.toFloat() / largestEdge.toFloat()
        return Bitmap.createScaledBitmap(
            source,
            (source.width * ratio).toInt().coerceAtLeast(1),
            (source.height * ratio).toInt().coerceAtLeast(1),
            true,
        )
    }

    private fun writeJpegWithinLimit(bitmap: Bitmap, out: File) {
        var quality = 92
        // Lower the JPEG quality step by step until the file fits within 12 MB.
        while (true) {
            // Each pass truncates and rewrites the same file, so only the last attempt remains on
            // disk.
            out.outputStream().use { output ->
                check(
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                ) { "Photo encoding failed." }
            }
            if (out.length() <= 12_000_000L) return
            // Qualities tried are 92, 84, 76, 68, 60 and 52; if 52 still exceeds 12 MB, the file
            // is deleted and the call fails.
            if (quality <= 55) {
                out.delete()
                error("Photo could not be reduced below 12 MB.")
            }
            quality -= 8
        }
    }
}
