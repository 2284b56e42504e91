package com.evterio.comm.feature.home

/**
 * A saved or searched weather place. The id is built from the name and rounded coordinates, so
 * the same place found twice keeps one id; timezone is an IANA zone or "auto".
 */
data class WeatherLocation(
    val id: String,
    val name: String,
    val admin1: String,
    val country: String,
    val latitude: Double,
    val longitude: Double,
    val timezone: String,
) {
    /** Name, region and country, skipping blank parts: "Paris, Île-de-France, France". */
    val label: String get() = listOf(name, admin1, country).filter { it.isNotBlank() }.joinToString(", ")
}
