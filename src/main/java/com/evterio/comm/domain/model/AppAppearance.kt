/*
 * Lists the appearance options the user can pick, each constant carrying the display label shown
 * for it.
 */
package com.evterio.comm.domain.model

/** User-chosen appearance. [System] follows the OS setting. */
enum class AppAppearance(val label: String) {
    System("Follow system"),
    Light("Light"),
    Dark("Dark"),
    Oled("OLED black"),
    Tactical("Tactical"),
    Tactical2("Tactical 2"),
    Minimal("Minimal"),
    Blush("Blush"),
    MidnightLuxe("Midnight Luxe"),
    CyberNeon("Cyber Neon"),
    Earth("Earth"),
    Logo("Logo"),
}
