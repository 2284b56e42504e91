package com.evterio.comm.feature.chat

import org.junit.Assert.assertEquals
import org.junit.Test

/** The display modes: the swipe sequence, the stored names, and what Morse mode shows. */
class ChatDisplayModeTest {
    @Test
    fun swipingLeftWalksPlainMorseMirrorAndStopsThere() {
        var mode = ChatDisplayMode.Plain
        val seen = (1..4).map { mode = mode.onSwipeLeft(); mode }
        assertEquals(listOf(ChatDisplayMode.Morse, ChatDisplayMode.Mirror, ChatDisplayMode.Mirror, ChatDisplayMode.Mirror), seen)
    }

    @Test
    fun swipingRightStepsBackToPlainAndStopsThere() {
        assertEquals(ChatDisplayMode.Morse, ChatDisplayMode.Mirror.onSwipeRight())
        assertEquals(ChatDisplayMode.Plain, ChatDisplayMode.Morse.onSwipeRight())
        assertEquals(ChatDisplayMode.Plain, ChatDisplayMode.Plain.onSwipeRight())
    }

    @Test
    fun numericHexAndBinaryAreOffTheSwipePathAndLeadBackToPlain() {
        for (mode in listOf(ChatDisplayMode.NumericSequence, ChatDisplayMode.Hex, ChatDisplayMode.Binary)) {
            // A left swipe keeps the mode; a right swipe leaves it for plain text.
            assertEquals(mode, mode.onSwipeLeft())
            assertEquals(ChatDisplayMode.Plain, mode.onSwipeRight())
        }
    }

    @Test
    fun storedNamesMatchExactlyAndAnythingElseIsPlain() {
        assertEquals(ChatDisplayMode.Mirror, ChatDisplayMode.fromName("Mirror"))
        assertEquals(ChatDisplayMode.Binary, ChatDisplayMode.fromName("Binary"))
        assertEquals(ChatDisplayMode.Plain, ChatDisplayMode.fromName("mirror"))
        assertEquals(ChatDisplayMode.Plain, ChatDisplayMode.fromName(""))
    }

    @Test
    fun morseSeparatesLettersBySpacesAndWordsBySlashes() {
        assertEquals("... --- ...", MorseCodec.encode("SOS"))
        // Case does not matter, and runs of spaces are one word break.
        assertEquals(".... .. / .- .-.. .-..", MorseCodec.encode("  Hi   all "))
        assertEquals(".---- ..--.. -.-.--", MorseCodec.encode("1?!"))
    }

    @Test
    fun morseKeepsWhatItCannotEncode() {
        assertEquals(".- 🙂 -...", MorseCodec.encode("a🙂b"))
        assertEquals("", MorseCodec.encode("   "))
    }
}
