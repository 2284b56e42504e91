/*
 * Checks AttachmentCodec's text form of an AttachmentWireMessage. encode puts an IRATT1: prefix
 * before a JSON body, and decode gives the same message back. decode returns null for anything
 * incomplete, malformed, or of another version or kind. associatedData ties ciphertext to a
 * message id and an attachment id. cleanDisplayName and displayBody produce the text shown for an
 * attachment. Each case copies one shared message with a single field changed.
 */
package com.evterio.comm.data.attachment

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The attachment wire format a receiver accepts, and the ids its ciphertext is bound to. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AttachmentCodecTest {
    /**
     * version, kind and caption are left at their defaults, so this is the baseline that decodes
     * successfully.
     */
    private val wire = AttachmentWireMessage(
        attachmentId = "a1",
        displayName = "report.pdf",
        mimeType = "application/pdf",
        originalSize = 10,
        storagePath = "c1/u1/m1/a1.bin",
        ciphertextSha256 = "ab",
        secret = AttachmentSecretWire(key = "k", nonce = "n"),
    )

    @Test fun `an encoded attachment decodes back, unknown fields tolerated`() {
        val text = AttachmentCodec.encode(wire)
        assertTrue(text.startsWith("IRATT1:"))
        assertEquals(wire, AttachmentCodec.decode(text))
        // dropLast(1) removes the closing brace, so an extra field can be appended and the object
        // closed again.
        assertEquals(wire, AttachmentCodec.decode(text.dropLast(1) + ""","sent_by_newer_app":true}"""))
    }

    @Test fun `anything but a complete version 1 attachment decodes to null`() {
        // Each entry differs from a valid message in exactly one way: no prefix, broken JSON,
        // version 2, kind sticker, blank id, empty path or zero size. Each input is also the
        // assertion's message, so a failure names it.
        listOf(
            "Photo",
            AttachmentCodec.encode(wire).removePrefix("IRATT1:"),
            "IRATT1:{not json",
            AttachmentCodec.encode(wire.copy(version = 2)),
            AttachmentCodec.encode(wire.copy(kind = "sticker")),
            AttachmentCodec.encode(wire.copy(attachmentId = " ")),
            AttachmentCodec.encode(wire.copy(storagePath = "")),
            AttachmentCodec.encode(wire.copy(originalSize = 0)),
        ).forEach { assertNull(it, AttachmentCodec.decode(it)) }
        // Truncated secret JSON decodes to null as well.
        assertNull(AttachmentCodec.decodeSecret("{\"key\":1"))
    }

    @Test fun `associated data changes with either id and cannot be shifted between them`() {
        fun ad(message: String, attachment: String) = AttachmentCodec.associatedData(message, attachment)
        assertTrue(ad("m1", "a1").contentEquals(ad("m1", "a1")))
        assertFalse(ad("m1", "a1").contentEquals(ad("m2", "a1")))
        assertFalse(ad("m1", "a1").contentEquals(ad("m1", "a2")))
        // "ab"+"c" and "a"+"bc" join to the same text. Different results show that the two ids are
        // kept apart, not simply concatenated.
        assertFalse(ad("ab", "c").contentEquals(ad("a", "bc")))
    }

    @Test fun `names stay on one bounded line and the body falls back by media type`() {
        // Line breaks become spaces and the ends are trimmed. A blank name falls back to
        // "Attachment", and 500 characters are cut to 160.
        assertEquals("a b", AttachmentCodec.cleanDisplayName(" a\nb\r "))
        assertEquals("Attachment", AttachmentCodec.cleanDisplayName(" \n "))
        assertEquals(160, AttachmentCodec.cleanDisplayName("x".repeat(500)).length)

        // A trimmed caption wins. A blank caption falls back to a label chosen by the MIME type's
        // prefix.
        assertEquals("Look", AttachmentCodec.displayBody(wire.copy(caption = " Look ")))
        assertEquals("Photo", AttachmentCodec.displayBody(wire.copy(mimeType = "image/png", caption = " ")))
        assertEquals("Video", AttachmentCodec.displayBody(wire.copy(mimeType = "video/mp4")))
        assertEquals("Audio", AttachmentCodec.displayBody(wire.copy(mimeType = "audio/mp4")))
        // Any other MIME type gives "File: " followed by the display name.
        assertEquals("File: report.pdf", AttachmentCodec.displayBody(wire))
    }
}
