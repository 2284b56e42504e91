package com.evterio.comm.feature.home

/**
 * Illumination is a whole-number percent, while the phase is a Float fraction.
 */
data class WeatherMoonPhase(
    val label: String,
    val glyph: String,
    val illuminationPercent: Int,
    val phaseFraction: Float,
)
