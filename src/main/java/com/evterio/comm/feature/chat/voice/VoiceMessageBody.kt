package com.evterio.comm.feature.chat.voice

/**
 * Longest recording, in milliseconds; matches the recorder's setMaxDuration of 15 minutes.
 */
const val voiceMaxDurationMs: Long = 15 * 60 * 1000L

private const val VOICE_LABEL_PREFIX = "Voice message · "

// "Voice message · m:ss", the whole body; minutes may have more than one digit.
private val voiceLabelPattern = Regex("""^Voice message · (\d+):([0-5]\d)$""")

/**
 * m:ss with whole seconds rounded down; negative values count as 0. For example, 75_900 gives
 * "1:15".
 */
fun formatVoiceDuration(durationMs: Long): String {
    val totalSeconds = durationMs.coerceAtLeast(0L) / 1000L
    return "${totalSeconds / 60}:${(totalSeconds % 60).toString().padStart(2, '0')}"
}

/**
 * The body a voice message is sent with. It doubles as the caption, so the duration survives on
 * devices that cannot play the attachment yet.
 */
fun voiceMessageLabel(durationMs: Long): String = VOICE_LABEL_PREFIX + formatVoiceDuration(durationMs)

/**
 * Duration in milliseconds read back from a voice message body, or null when the body is not one.
 */
fun parseVoiceDurationLabel(body: String): Long? {
    val match = voiceLabelPattern.matchEntire(body.trim()) ?: return null
    val minutes = match.groupValues[1].toLongOrNull() ?: return null
    val seconds = match.groupValues[2].toLong()
    return (minutes * 60 + seconds) * 1000L
}

/**
 * True when the text is exactly a voice message body, so the bubble can hide it beside the player.
 * Any other text, such as a typed caption, is shown.
 */
fun String.isVoiceMessageBody(): Boolean = parseVoiceDurationLabel(this) != null
