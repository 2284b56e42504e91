/*
 * Maps an event id to a fixed small-talk line from either the outgoing or the incoming pool, so
 * each id always shows the same line.
 */
package com.evterio.comm.feature.chat

object DecoyConversationGenerator {
    private val outgoing = listOf(
        "Sounds good, see you Saturday.", "Perfect, that works for me.", "I’ll check and get back to you.", "Sure, I can do that.",
        "Okay, I’ll be there around eleven.", "No problem, I’ll pick it up on the way.", "That café works for me.", "Great, I’ll add it to the calendar.",
        "I can stop by after work.", "Yep, that should be fine.", "I’ll message you when I’m leaving.", "Let’s keep the same plan for now.",
        "I can bring coffee if you want.", "Looks like the weather should be okay.", "I’ll take care of the errands first.", "That time is easier for me too.",
    )

    private val incoming = listOf(
        "Great, thanks.", "Perfect. See you then.", "No rush, whenever you have time.", "That sounds good to me.",
        "Could we make it a little later?", "I found a place near the station.", "The forecast looks better in the afternoon.", "Thanks, I appreciate it.",
        "I’ll confirm the time later today.", "Do you need anything from the shop?", "I should be free after lunch.", "Let’s meet at the usual place.",
        "I’ll send the address when I have it.", "Saturday still works for me.", "I’m just finishing a few errands.", "Coffee first sounds like a plan.",
    )

    fun body(eventId: String, isOutgoing: Boolean): String {
        val pool = if (isOutgoing) outgoing else incoming
        // Stable hash of the event id picks the same line every time.
        val stable = eventId.fold(17) { value, char -> value * 31 + char.code }
        // The fold may overflow and wrap; masking with Int.MAX_VALUE clears the sign bit before
        // the modulo, so "a" gives 17 × 31 + 97 = 624, and 624 % 16 = 0 picks the first line.
        return pool[(stable and Int.MAX_VALUE) % pool.size]
    }
}
