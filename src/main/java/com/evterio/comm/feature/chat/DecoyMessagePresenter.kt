/*
 * Supplies deterministic canned chat text chosen by an integer seed: each seed selects one of five
 * fixed scenarios, and each scenario holds opening lines plus separate outgoing and incoming reply
 * lists. Callers take the starting conversation from opening, then ask body for each later
 * message, which indexes the matching reply list by the message ordinal shifted by an offset
 * derived from the seed. Every lookup wraps with floorMod, so any Int seed or ordinal, negative
 * included, lands on a valid entry. The same inputs give the same text on every call, and nothing
 * changes after the table is built.
 */
package com.evterio.comm.feature.chat

/**
 * Stateless singleton whose scenario table is built once, on first access, and read by all
 * callers.
 */
internal object DecoyMessagePresenter {
    /**
     * One pre-written line of an opening exchange; outgoing marks which side of the conversation
     * the line belongs to.
     */
    data class SeedLine(
        val body: String,
        val outgoing: Boolean,
    )

    /**
     * One themed conversation: its opening lines come first, and later messages draw from outgoing
     * or incoming by direction. Both reply lists must be non-empty, because body takes floorMod by
     * their size and a size of zero throws ArithmeticException.
     */
    private data class Scenario(
        val opening: List<SeedLine>,
        val outgoing: List<String>,
        val incoming: List<String>,
    )

    /**
     * Five scenarios, each with five opening lines and twelve entries in each reply list. The
     * reply lists line up by index: outgoing[0] "bet 😂 send me the spot" pairs with incoming[0]
     * "😂😂 alright bet". Because body applies the same offset to both lists when their sizes match,
     * an outgoing and an incoming message with the same ordinal and seed read as an exchange.
     * Reordering scenarios changes which seeds map to which conversation.
     */
    private val scenarios = listOf(
        Scenario(
            opening = listOf(
                SeedLine("brooo 😂 you alive?", outgoing = false),
                SeedLine("barely 😭 coffee carrying the whole team", outgoing = true),
                SeedLine("same lol, today is disrespectful", outgoing = false),
                SeedLine("fr 💀 I need food and a nap", outgoing = true),
                SeedLine("say less, food first 😂", outgoing = false),
            ),
            outgoing = listOf(
                "bet 😂 send me the spot",
                "nah that meme finished me 💀",
                "I’m crying 😭😭",
                "give me 10, I’m moving slow today",
                "food sounds elite rn 😂",
                "say less, I got you 🤝",
                "lowkey that’s actually a good idea",
                "bro stoppp 😂",
                "I’m outside in a sec",
                "you’re actually wild for that 💀",
                "lemme grab coffee first ☕",
                "deal 😂",
            ),
            incoming = listOf(
                "😂😂 alright bet",
                "BRO I knew you’d laugh at that 💀",
                "sameee 😭",
                "take your time lol I’m chilling",
                "facts, I’m starving 😭",
                "my guy 🤝😂",
                "right?? lowkey genius",
                "nah YOU started it 😂",
                "cool, I’m here",
                "lmaooo don’t expose me 💀",
                "grab me one too 😂☕",
                "bettt 😎",
            ),
        ),
        Scenario(
            opening = listOf(
                SeedLine("yo what we eating? 👀", outgoing = false),
                SeedLine("anything that doesn’t require effort 😂", outgoing = true),
                SeedLine("realest thing you said all day 💀", outgoing = false),
                SeedLine("pizza? tacos? chaos?", outgoing = true),
                SeedLine("tacos won. democracy 😂", outgoing = false),
            ),
            outgoing = listOf(
                "I’m down 🌮😂",
                "extra sauce or we pretending to be healthy?",
                "bro I said no cooking today 😭",
                "I can pick it up",
                "send the order before I eat the furniture 💀",
                "😂 that place is actually fire",
                "I got drinks already",
                "nah no salad propaganda tonight",
                "bet, 20 mins",
                "save me the spicy one 😂",
                "I’m on the way",
                "we absolutely cooked this plan 🤝",
            ),
            incoming = listOf(
                "tacos easy 😂",
                "extra sauce obviously, behave",
                "same 😭 kitchen is closed emotionally",
                "legend 🙏",
                "LMAO sending it now 💀",
                "facts, never misses",
                "perfecttt",
                "😂😂 leave salad out of this",
                "cool I’ll be ready",
                "no promises 👀",
                "bettt",
                "elite planning 😂🤝",
            ),
        ),
        Scenario(
            opening = listOf(
                SeedLine("you still coming later?", outgoing = false),
                SeedLine("yeah just moving at grandma speed 😂", outgoing = true),
                SeedLine("lmao standard", outgoing = false),
                SeedLine("don’t start 😭", outgoing = true),
                SeedLine("I’ll give you 15 before I roast you again 💀", outgoing = false),
            ),
            outgoing = listOf(
                "I’m getting ready now 😂",
                "traffic better not be doing side quests today",
                "I’ll text when I leave",
                "bro I can literally hear the judgement 😭",
                "I’m not THAT late",
                "okay maybe a little 😂",
                "save me a seat",
                "I’m five mins away fr this time",
                "don’t order without me 👀",
                "I brought snacks as compensation 😂",
                "almost there",
                "we made it 😎",
            ),
            incoming = listOf(
                "😂😂 take your time",
                "traffic always chooses violence",
                "bet",
                "because you deserve it 💀",
                "sir please 😂",
                "a LITTLE?? 😭",
                "got you",
                "I’ll believe it when I see you 😂",
                "hurry then 👀",
                "okay apology accepted 😂",
                "finallyyy",
                "miracles happen 😎😂",
            ),
        ),
        Scenario(
            opening = listOf(
                SeedLine("gym today or are we lying to ourselves? 😂", outgoing = false),
                SeedLine("I was hoping you wouldn’t ask 😭", outgoing = true),
                SeedLine("caught in 4K 📸💀", outgoing = false),
                SeedLine("fineee I’ll go", outgoing = true),
                SeedLine("that’s the spirit 😂", outgoing = false),
            ),
            outgoing = listOf(
                "legs are still filing complaints 😭",
                "I can do upper body and pretend I’m responsible",
                "send me the workout",
                "bro that last set was criminal 💀",
                "I’m bringing water this time 😂",
                "no cardio slander today pls",
                "bet, see you there",
                "I’m warming up for once",
                "that playlist better be good",
                "one hour and I’m out 😂",
                "we survived 🤝",
                "food after? 👀",
            ),
            incoming = listOf(
                "same 😂 stairs are my enemy",
                "that counts lol",
                "sending it now 💪",
                "you survived, dramatic king 😂",
                "growth 😂👏",
                "zero promises 💀",
                "bettt",
                "who are you and what have you done with my friend? 😂",
                "playlist is carrying us today",
                "sureee 😂",
                "barely 🤝😭",
                "obviously, that’s the real workout reward 😂",
            ),
        ),
        Scenario(
            opening = listOf(
                SeedLine("I just saw the dumbest reel 😭", outgoing = false),
                SeedLine("send immediately 😂", outgoing = true),
                SeedLine("you are not ready 💀", outgoing = false),
                SeedLine("that makes me MORE ready", outgoing = true),
                SeedLine("sent 😂😂", outgoing = false),
            ),
            outgoing = listOf(
                "NAHHHH 💀💀💀",
                "why is that literally you 😂",
                "I watched it three times 😭",
                "the comments are even worse 😂",
                "bro internet needs a timeout",
                "saving that for future blackmail 💀",
                "😂😂 I can’t breathe",
                "send the other one too",
                "this app is ruining my productivity",
                "worth it tho 😂",
                "okay last meme I swear",
                "that was a lie 💀",
            ),
            incoming = listOf(
                "I TOLD YOU 😂😂",
                "excuse me?? that is YOU 😭",
                "same 💀 it gets worse every replay",
                "comments undefeated 😂",
                "facts, everybody log off",
                "delete that immediately 😭😂",
                "sameeee 😂",
                "bet one sec",
                "productivity was never invited 💀",
                "100% 😂",
                "you said that 12 memes ago",
                "KNEW IT 😂💀",
            ),
        ),
    )

    /**
     * Returns the stored opening list of the seed's scenario, so seeds equal modulo 5 share it;
     * for example, seeds 1, 6 and -4 all get the second scenario.
     */
    fun opening(seed: Int): List<SeedLine> = scenario(seed).opening

    /**
     * Consecutive ordinals step through the chosen reply list in order and wrap after its last
     * entry; with 12 replies, ordinals 3 and 15 give the same text.
     */
    fun body(seed: Int, ordinal: Int, isOutgoing: Boolean): String {
        val scenario = scenario(seed)
        // An outgoing message never draws from the incoming lines, and an incoming message never
        // draws from the outgoing lines.
        val bodies = if (isOutgoing) scenario.outgoing else scenario.incoming
        // Seeds sharing a scenario start at different points of its reply list.
        val offset = Math.floorMod(seed / scenarios.size, bodies.size)
        // Adding the offset before wrapping rotates the list. For seed 7, outgoing, ordinal 0
        // yields index 1, "traffic better not be doing side quests today", and ordinal 11 wraps to
        // index 0. If ordinal + offset overflows Int, the sum turns negative, and floorMod still
        // maps it into the range 0 to size minus 1.
        return bodies[Math.floorMod(ordinal + offset, bodies.size)]
    }

    /**
     * floorMod rather than % keeps negative seeds in range: seed -1 maps to index 4, the last
     * scenario, where -1 % 5 would give -1 and the list access would throw
     * IndexOutOfBoundsException.
     */
    private fun scenario(seed: Int): Scenario = scenarios[Math.floorMod(seed, scenarios.size)]
}
