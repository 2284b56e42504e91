package com.evterio.comm.feature.home

import kotlin.math.roundToInt

/**
 * Illumination is a whole-number percent, while the phase is a Float fraction.
 */
data class WeatherMoonPhase(
    val label: String,
    val glyph: String,
    val illuminationPercent: Int,
    val phaseFraction: Float,
)

/** Mean length of a lunar cycle in days. */
private const val SYNODIC_MONTH_DAYS = 29.530588853

/** A known new moon: 2000-01-06 18:14 UTC. */
private const val REFERENCE_NEW_MOON_MS = 947_182_440_000L

private val MOON_PHASES = listOf(
    "New moon" to "🌑",
    "Waxing crescent" to "🌒",
    "First quarter" to "🌓",
    "Waxing gibbous" to "🌔",
    "Full moon" to "🌕",
    "Waning gibbous" to "🌖",
    "Last quarter" to "🌗",
    "Waning crescent" to "🌘",
)

/**
 * The moon phase at [epochMillis], from the mean cycle since a known new moon; good to a few
 * hours, which is all a widget label needs. phaseFraction runs 0 (new) through 0.5 (full) to 1.
 */
fun moonPhaseFor(epochMillis: Long): WeatherMoonPhase {
    val days = (epochMillis - REFERENCE_NEW_MOON_MS) / 86_400_000.0
    // floorMod keeps dates before the reference in 0 until 1 too.
    val fraction = (((days / SYNODIC_MONTH_DAYS) % 1.0) + 1.0) % 1.0
    val illumination = ((1 - kotlin.math.cos(2 * Math.PI * fraction)) / 2 * 100).roundToInt()
    // Eight named phases, each centred on its point of the cycle.
    val (label, glyph) = MOON_PHASES[(fraction * 8 + 0.5).toInt() % 8]
    return WeatherMoonPhase(label, glyph, illumination, fraction.toFloat())
}
