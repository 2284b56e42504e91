/*
 * Holds one snapshot of current conditions as plain values; every default is zero except
 * weatherCode, which defaults to 3.
 */
package com.evterio.comm.feature.home

data class WeatherNow(
    val temperatureC: Double = 0.0,
    val feelsLikeC: Double = 0.0,
    val humidityPercent: Int = 0,
    val precipitationMm: Double = 0.0,
    val weatherCode: Int = 3,
    val cloudCoverPercent: Int = 0,
    val windKmh: Double = 0.0,
    val windDirection: Int = 0,
    val pressureHpa: Double = 0.0,
)
