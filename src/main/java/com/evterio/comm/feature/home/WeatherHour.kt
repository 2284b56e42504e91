package com.evterio.comm.feature.home

/**
 * One forecast hour. time is the provider's local "yyyy-MM-ddTHH:mm" text, kept as sent so the
 * cache writes back exactly what was read.
 */
data class WeatherHour(
    val time: String,
    val temperatureC: Double,
    val feelsLikeC: Double,
    val precipitationPercent: Int,
    val windKmh: Double,
    val gustKmh: Double,
    val humidityPercent: Int,
    val visibilityM: Double,
    val weatherCode: Int,
)
