package com.evterio.comm.feature.home

/**
 * Private to this file; the two extra temperatures are nullable, unlike now, hours and metar.
 */
private data class WeatherRefreshResult(
    val now: WeatherNow,
    val hours: List<WeatherHour>,
    val metar: Pair<String, String>,
    val metNorwayTemperatureC: Double?,
    val wttrTemperatureC: Double?,
)
