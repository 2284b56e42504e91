package com.evterio.comm.feature.home

/**
 * Shared with HomeWeatherViewModel; the two extra temperatures are nullable, unlike now, hours and
 * metar.
 */
internal data class WeatherRefreshResult(
    val now: WeatherNow,
    val hours: List<WeatherHour>,
    val metar: Pair<String, String>,
    val metNorwayTemperatureC: Double?,
    val wttrTemperatureC: Double?,
)

/** A refresh result as read back from the per-location cache, with the time it was fetched. */
internal data class WeatherCacheEntry(
    val result: WeatherRefreshResult,
    val updatedAt: Long,
)
