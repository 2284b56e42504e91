// Device stand-in for publishing a Story's video: the media reader's clip length
// (MediaMetadataRetriever), which Robolectric answers only for sources registered in advance.
// StoryPublishJobTest installs it as a Robolectric shadow.
package standin.device

import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's media reader, as far as the Story code asks it: the length of an MP4 file, read from
 * its movie header (`mvhd`), as the platform's MediaMetadataRetriever reads it. Robolectric's own
 * shadow answers only for sources registered in advance by name, and the app reads a copy it names
 * itself.
 */
@Implements(MediaMetadataRetriever::class)
class Mp4HeaderMetadataShadow {
    private var path: String? = null

    @Implementation
    protected fun setDataSource(path: String) {
        this.path = path
    }

    @Implementation
    protected fun extractMetadata(keyCode: Int): String? {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) return null
        val bytes = path?.let(::File)?.takeIf { it.exists() }?.readBytes() ?: return null
        val at = (0..bytes.size - 4).firstOrNull { String(bytes, it, 4, Charsets.US_ASCII) == "mvhd" } ?: return null
        // Version 0: version/flags, creation and modification times, then timescale and duration.
        val header = ByteBuffer.wrap(bytes, at + 4, 20)
        header.position(at + 4 + 12)
        val timescale = header.int.toLong()
        val duration = header.int.toLong() and 0xffffffffL
        return if (timescale > 0) (duration * 1000 / timescale).toString() else null
    }

    companion object {
        /** A minimal MP4: `ftyp` and a `moov` holding a version-0 `mvhd` of [durationMs] at timescale 1000. */
        fun mp4(durationMs: Int): ByteArray {
            fun box(type: String, body: ByteArray) = ByteArrayOutputStream().also { out ->
                DataOutputStream(out).apply { writeInt(8 + body.size); writeBytes(type); write(body) }
            }.toByteArray()
            val ftyp = box("ftyp", "isom".toByteArray() + ByteArray(4) + "isomiso2mp41".toByteArray())
            val mvhd = box("mvhd", ByteArrayOutputStream().also { out ->
                DataOutputStream(out).apply {
                    writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(durationMs)
                    writeInt(0x00010000); writeShort(0x0100); write(ByteArray(10))
                    intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach(::writeInt)
                    write(ByteArray(24)); writeInt(2)
                }
            }.toByteArray())
            return ftyp + box("moov", mvhd)
        }
    }
}
