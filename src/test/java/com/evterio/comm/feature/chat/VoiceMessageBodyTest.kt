/*
 * Checks the voice-message helpers. formatVoiceDuration shows whole minutes and zero-padded
 * seconds, drops fractions and shows negatives as 0:00. voiceMessageLabel embeds that duration in
 * the body, and parseVoiceDurationLabel and isVoiceMessageBody accept only a body in exactly that
 * form.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.feature.chat.voice.formatVoiceDuration
import com.evterio.comm.feature.chat.voice.isVoiceMessageBody
import com.evterio.comm.feature.chat.voice.parseVoiceDurationLabel
import com.evterio.comm.feature.chat.voice.voiceMaxDurationMs
import com.evterio.comm.feature.chat.voice.voiceMessageLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The body a voice message travels with: how it is written and read back. */
class VoiceMessageBodyTest {
    @Test
    fun durationsShowAsMinutesAndTwoDigitSecondsRoundedDown() {
        assertEquals("0:00", formatVoiceDuration(999))
        // 75_900 ms is 75 whole seconds, which is 1 minute and 15 seconds.
        assertEquals("1:15", formatVoiceDuration(75_900))
        assertEquals("12:05", formatVoiceDuration(725_000))
        assertEquals("0:00", formatVoiceDuration(-5_000))
        assertEquals("15:00", formatVoiceDuration(voiceMaxDurationMs))
    }

    @Test
    fun theBodyCarriesTheDurationBackToWholeSeconds() {
        // 12_400 ms loses its 400 ms in the label, so parsing it back gives 12_000.
        val body = voiceMessageLabel(12_400)
        assertEquals("Voice message · 0:12", body)
        assertEquals(12_000L, parseVoiceDurationLabel(body))
        // The maximum formats as 15:00, which parses back to 900_000 ms.
        assertEquals(900_000L, parseVoiceDurationLabel(voiceMessageLabel(voiceMaxDurationMs)))
    }

    @Test
    fun onlyAWholeVoiceBodyCountsSoCaptionsStayVisible() {
        assertTrue(voiceMessageLabel(61_000).isVoiceMessageBody())
        assertFalse("Voice message".isVoiceMessageBody())
        assertFalse("Listen: Voice message · 0:12".isVoiceMessageBody())
        // Seconds above 59 are rejected, and so are seconds with a single digit.
        assertFalse("Voice message · 0:75".isVoiceMessageBody())
        assertNull(parseVoiceDurationLabel("Voice message · 1:2"))
    }
}
