package com.evterio.comm.feature.chat

/**
 * International Morse for the chat's Morse display mode. Only the shown copy of a message is
 * encoded, so the codec needs no way back.
 */
internal object MorseCodec {
    private val table: Map<Char, String> = mapOf(
        'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.",
        'G' to "--.", 'H' to "....", 'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..",
        'M' to "--", 'N' to "-.", 'O' to "---", 'P' to ".--.", 'Q' to "--.-", 'R' to ".-.",
        'S' to "...", 'T' to "-", 'U' to "..-", 'V' to "...-", 'W' to ".--", 'X' to "-..-",
        'Y' to "-.--", 'Z' to "--..",
        '0' to "-----", '1' to ".----", '2' to "..---", '3' to "...--", '4' to "....-",
        '5' to ".....", '6' to "-....", '7' to "--...", '8' to "---..", '9' to "----.",
        '.' to ".-.-.-", ',' to "--..--", '?' to "..--..", '\'' to ".----.", '!' to "-.-.--",
        '/' to "-..-.", '(' to "-.--.", ')' to "-.--.-", '&' to ".-...", ':' to "---...",
        ';' to "-.-.-.", '=' to "-...-", '+' to ".-.-.", '-' to "-....-", '_' to "..--.-",
        '"' to ".-..-.", '$' to "...-..-", '@' to ".--.-.",
    )

    /**
     * Letters are separated by one space and words by " / ". Letters are matched ignoring case; a
     * character with no Morse code, such as an emoji, is kept as it is. For example, "Hi all"
     * gives ".... .. / .- .-.. .-..".
     */
    fun encode(text: String): String =
        text.trim()
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" / ") { word ->
                // Code points, not chars, so a character outside the basic plane stays whole.
                word.codePoints().toArray().joinToString(" ") { codePoint ->
                    val char = String(Character.toChars(codePoint))
                    (if (char.length == 1) table[char[0].uppercaseChar()] else null) ?: char
                }
            }
}
