package com.evterio.comm.feature.updates

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The edits a Story's media allows: a photo is cropped to its centred square (at most 2048 px),
 * a video is trimmed to a range inside its length, and neither edit applies to the other kind.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoryMediaEditTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /** A photo in three vertical bands: red, then green over the middle, then blue. */
    private fun bandedPhoto(width: Int, height: Int, band: Int): PreparedUpdateMedia {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.GREEN)
            val paint = Paint()
            paint.color = Color.RED
            drawRect(0f, 0f, band.toFloat(), height.toFloat(), paint)
            paint.color = Color.BLUE
            drawRect((width - band).toFloat(), 0f, width.toFloat(), height.toFloat(), paint)
        }
        val file = File(context.cacheDir, "photo-${width}x$height.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return PreparedUpdateMedia(file, "photo", "image/jpeg", file.length(), "Photo")
    }

    private fun video(durationMs: Long): PreparedUpdateMedia {
        val file = File(context.cacheDir, "video.mp4").apply { writeBytes(ByteArray(16)) }
        return PreparedUpdateMedia(file, "video", "video/mp4", file.length(), "Video", durationMs)
    }

    private fun rejects(block: suspend () -> Unit) {
        try {
            runBlocking { block() }
            fail("the edit was accepted")
        } catch (_: IllegalArgumentException) {
        }
    }

    @Test
    fun cropKeepsTheCentredSquareAndReplacesTheFile() {
        val photo = bandedPhoto(300, 200, band = 50)
        val cropped = runBlocking { UpdateMediaProcessor.cropSquare(context, photo) }
        val pixels = BitmapFactory.decodeFile(cropped.file.absolutePath)
        assertEquals(200 to 200, pixels.width to pixels.height)
        // Both side bands are cut away; the square's edges are the green middle.
        for (x in listOf(3, 196)) {
            val color = pixels.getPixel(x, 100)
            assertTrue("pixel $x is ${Integer.toHexString(color)}", Color.green(color) > 200 && Color.red(color) < 60 && Color.blue(color) < 60)
        }
        assertFalse("the uncropped file is gone", photo.file.exists())
        assertEquals(cropped.file.length(), cropped.sizeBytes)
        assertEquals("photo" to "image/jpeg", cropped.kind to cropped.mimeType)
    }

    @Test
    fun aLargeCropIsScaledTo2048() {
        val cropped = runBlocking { UpdateMediaProcessor.cropSquare(context, bandedPhoto(2400, 3000, band = 10)) }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(cropped.file.absolutePath, bounds)
        assertEquals(2048 to 2048, bounds.outWidth to bounds.outHeight)
    }

    @Test
    fun trimNeedsARangeInsideTheVideo() {
        val clip = video(durationMs = 10_000)
        rejects { UpdateMediaProcessor.trimVideo(context, clip, -1, 5_000) }
        rejects { UpdateMediaProcessor.trimVideo(context, clip, 5_000, 5_000) }
        rejects { UpdateMediaProcessor.trimVideo(context, clip, 6_000, 5_000) }
        rejects { UpdateMediaProcessor.trimVideo(context, clip, 0, 10_001) }
        // The whole length is no trim: the same media comes back and its file stays. An export would
        // need the main thread, so the call runs beside it and a wait means it started one.
        val whole = Executors.newSingleThreadExecutor().submit(
            Callable { runBlocking { UpdateMediaProcessor.trimVideo(context, clip, 0, 10_000) } },
        )
        assertSame(clip, whole.get(10, TimeUnit.SECONDS))
        assertTrue(clip.file.exists())
    }

    @Test
    fun photosAreOnlyCroppedAndVideosOnlyTrimmed() {
        val photo = bandedPhoto(40, 40, band = 5)
        val clip = video(durationMs = 10_000)
        rejects { UpdateMediaProcessor.trimVideo(context, photo, 0, 10) }
        rejects { UpdateMediaProcessor.cropSquare(context, clip) }
        assertTrue(photo.file.exists() && clip.file.exists())
    }
}
