package com.evterio.comm.domain.model

/** Self-destruct timer options with their display labels. */
enum class DestructTimer(val label: String) {
    /**
     * Declaration order sets each entry's ordinal and the order of entries.
     */
    Off("Off"),
    Seconds30("30 seconds"),
    Minutes5("5 minutes"),
    Hour1("1 hour"),
    Hours24("24 hours"),
    OnRead("On read"),
}
