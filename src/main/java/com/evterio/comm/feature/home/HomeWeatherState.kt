package com.evterio.comm.feature.home

/**
 * The defaults describe the first load: loading is true, nothing is saved and updatedAt is 0.
 */
data class HomeWeatherState(
    val loading: Boolean = true,
    val savedLocations: List<WeatherLocation> = emptyList(),
    val selectedLocationId: String = "",
    val temperatureUnit: WeatherTemperatureUnit = WeatherTemperatureUnit.CELSIUS,
    val current: WeatherNow? = null,
    val hours: List<WeatherHour> = emptyList(),
    val metar: String = "",
    val metarLabel: String = "",
    val metNorwayTemperatureC: Double? = null,
    val wttrTemperatureC: Double? = null,
    val searchResults: List<WeatherLocation> = emptyList(),
    val searching: Boolean = false,
    val error: String? = null,
    val updatedAt: Long = 0L,
    val moonPhase: WeatherMoonPhase = moonPhaseFor(System.currentTimeMillis()),
    /** Marks the search as reaching US and worldwide places; nothing sets it yet. */
    val usGlobal: Boolean = false,
) {
    // Falls back to the first saved location when the selected id is not found.
    val selectedLocation: WeatherLocation? get() = savedLocations.firstOrNull { it.id == selectedLocationId } ?: savedLocations.firstOrNull()

    /**
     * The weather held for [location]: only the selected place's reading is in memory, so any
     * other place gives null.
     */
    fun cachedWeather(location: WeatherLocation): WeatherNow? =
        current?.takeIf { location.id == selectedLocation?.id }
}
