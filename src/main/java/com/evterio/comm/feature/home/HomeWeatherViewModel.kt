/*
 * Drives the home weather card: it keeps a list of up to eight saved places in private
 * SharedPreferences, tracks which one is selected, and publishes everything the card shows through
 * one StateFlow. Each refresh first checks a per-place JSON cache that stays valid for one hour.
 * If the cache is stale, it fetches the Open-Meteo forecast, a METAR (live or estimated from the
 * forecast) and two optional comparison temperatures on the IO dispatcher. Results are written
 * back to the cache and applied only if the same place is still selected. Place search uses
 * Open-Meteo geocoding, and only the newest query's job is kept.
 */
package com.evterio.comm.feature.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.data.remote.Endpoint
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Property initializers run top to bottom, so prefs must exist before savedLocations reads it, and
 * _state must exist before init calls refreshInternal.
 */
class HomeWeatherViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
) : ViewModel() {
    private val prefs = context.getSharedPreferences("home_weather_widget", Context.MODE_PRIVATE)
    private val savedLocations = loadSavedLocations()
    /**
     * The stored selection is kept only if it still matches a saved place; otherwise the first
     * saved place is used, or an empty id when none are saved. An absent or unknown unit name
     * makes valueOf throw, so the unit falls back to CELSIUS.
     */
    private val _state = MutableStateFlow(
        HomeWeatherState(
            savedLocations = savedLocations,
            selectedLocationId = prefs.getString("selected_location_id", null)
                ?.takeIf { selected -> savedLocations.any { it.id == selected } }
                ?: savedLocations.firstOrNull()?.id.orEmpty(),
            temperatureUnit = runCatching {
                WeatherTemperatureUnit.valueOf(prefs.getString("temperature_unit", null).orEmpty())
            }.getOrDefault(WeatherTemperatureUnit.CELSIUS),
        ),
    )
    internal val state: StateFlow<HomeWeatherState> = _state.asStateFlow()

    /**
     * The first load may be served from the cache, while refresh() always goes to the network.
     */
    init { refreshInternal(forceNetwork = false) }

    fun refresh() = refreshInternal(forceNetwork = true)

    private fun refreshInternal(forceNetwork: Boolean) {
        val selected = _state.value.selectedLocation
        if (selected == null) {
            // With no place selected, the weather fields are cleared, the loading flag is set to
            // false and no request is made.
            _state.value = _state.value.copy(loading = false, current = null, hours = emptyList(), metar = "", metarLabel = "", error = null, moonPhase = moonPhaseFor(System.currentTimeMillis()))
            return
        }
        val now = System.currentTimeMillis()
        val cached = readWeatherCache(selected)
        // A cached result younger than one hour is used unless a network refresh is forced.
        val cacheValid = !forceNetwork && cached != null && now - cached.updatedAt < 60 * 60 * 1000L
        if (cacheValid) {
            applyWeatherResult(cached!!.result, cached.updatedAt, error = null)
            return
        }
        _state.value = _state.value.copy(loading = true, error = null, moonPhase = moonPhaseFor(now))
        viewModelScope.launch {
            // A failure in the forecast or the METAR step fails the whole refresh. The two
            // comparison temperatures are wrapped separately, so their failure only leaves them
            // null.
            withContext(Dispatchers.IO) {
                runCatching {
                    val forecast = loadForecast(selected)
                    val metar = loadMetar(selected, forecast.first, forecast.second.firstOrNull())
                    val metNorway = runCatching { loadMetNorwayTemperatureC(selected) }.getOrNull()
                    val wttr = runCatching { loadWttrTemperatureC(selected) }.getOrNull()
                    WeatherRefreshResult(forecast.first, forecast.second, metar, metNorway, wttr)
                }
            }.onSuccess { result ->
                val updatedAt = System.currentTimeMillis()
                // The cache is written even if the user has since switched places, so that place's
                // next visit can use it. A cache write error, such as a NaN from a missing
                // forecast field that org.json refuses to store, is ignored.
                runCatching { saveWeatherCache(selected, result, updatedAt) }
                // This drops a result that arrives after the selection changed, so it cannot
                // overwrite the newly selected place's display.
                if (_state.value.selectedLocationId != selected.id) return@onSuccess
                applyWeatherResult(result, updatedAt, error = null)
            }.onFailure { error ->
                if (_state.value.selectedLocationId != selected.id) return@onFailure
                // A stale cached result is preferred over an empty card. The text given to the
                // error field tells the UI it is seeing saved weather.
                if (cached != null) {
                    applyWeatherResult(cached.result, cached.updatedAt, error = "Refresh failed · showing saved weather")
                } else {
                    // Without a cache, the exception message is shown, for example "Weather
                    // provider returned 503" thrown from get.
                    _state.value = _state.value.copy(loading = false, error = error.message ?: "Weather is temporarily unavailable", moonPhase = moonPhaseFor(System.currentTimeMillis()))
                }
            }
        }
    }

    /**
     * This is shared by the cache path, the fresh network result and the fallback to a stale
     * cache. Only the passed error differs between them.
     */
    private fun applyWeatherResult(result: WeatherRefreshResult, updatedAt: Long, error: String?) {
        _state.value = _state.value.copy(
            loading = false,
            current = result.now,
            hours = result.hours,
            metar = result.metar.first,
            metarLabel = result.metar.second,
            metNorwayTemperatureC = result.metNorwayTemperatureC,
            wttrTemperatureC = result.wttrTemperatureC,
            error = error,
            updatedAt = updatedAt,
            moonPhase = moonPhaseFor(System.currentTimeMillis()),
        )
    }

    fun toggleTemperatureUnit() {
        val next = if (_state.value.temperatureUnit == WeatherTemperatureUnit.CELSIUS) WeatherTemperatureUnit.FAHRENHEIT else WeatherTemperatureUnit.CELSIUS
        // The unit is only persisted and published. Temperatures stay in Celsius in state, so the
        // conversion is left to whoever reads the unit.
        prefs.edit().putString("temperature_unit", next.name).apply()
        _state.value = _state.value.copy(temperatureUnit = next)
    }

    fun selectLocation(id: String) {
        // Selecting the place that is already selected does nothing, which avoids clearing the
        // card and reloading.
        if (_state.value.selectedLocationId == id) return
        prefs.edit().putString("selected_location_id", id).apply()
        // The old place's readings are cleared before the refresh, so they never appear under the
        // new place's name.
        _state.value = _state.value.copy(selectedLocationId = id, current = null, hours = emptyList(), metar = "", metarLabel = "", metNorwayTemperatureC = null, wttrTemperatureC = null)
        refreshInternal(forceNetwork = false)
    }

    /**
     * Holds the current geocoding job so that a newer query can cancel it.
     */
    private var searchJob: Job? = null

    fun searchLocations(query: String) {
        val needle = query.trim()
        // Queries shorter than two characters after trimming clear the results instead of
        // searching.
        if (needle.length < 2) {
            _state.value = _state.value.copy(searchResults = emptyList())
            return
        }
        _state.value = _state.value.copy(searching = true)
        // Cancelling the previous job keeps a slower, older query from overwriting the results of
        // a newer one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Any network or parse error becomes an empty result list rather than an error
            // message.
            val results = withContext(Dispatchers.IO) { runCatching { geocode(needle) } }.getOrDefault(emptyList())
            _state.value = _state.value.copy(searchResults = results, searching = false)
        }
    }

    fun addLocation(location: WeatherLocation) {
        // distinctBy keeps the first occurrence, so re-adding a saved id keeps the stored entry. A
        // new place is appended last, so with eight places already saved, take(8) drops it.
        val updated = (_state.value.savedLocations + location).distinctBy { it.id }.take(8)
        // A place dropped by the cap is not selected either.
        if (updated.none { it.id == location.id }) return
        saveLocations(updated)
        prefs.edit().putString("selected_location_id", location.id).apply()
        _state.value = _state.value.copy(savedLocations = updated, selectedLocationId = location.id, searchResults = emptyList(), current = null, hours = emptyList(), metar = "", metarLabel = "", metNorwayTemperatureC = null, wttrTemperatureC = null)
        refreshInternal(forceNetwork = false)
    }

    fun removeLocation(id: String) {
        val current = _state.value.savedLocations
        if (current.isEmpty()) return
        val updated = current.filterNot { it.id == id }
        // The selection is kept if it survives the removal; otherwise it moves to the first
        // remaining place, or to an empty id when the list becomes empty.
        val nextSelected = if (updated.any { it.id == _state.value.selectedLocationId }) _state.value.selectedLocationId else updated.firstOrNull()?.id.orEmpty()
        saveLocations(updated)
        prefs.edit().putString("selected_location_id", nextSelected).apply()
        _state.value = _state.value.copy(savedLocations = updated, selectedLocationId = nextSelected, current = null, hours = emptyList(), metar = "", metarLabel = "", metNorwayTemperatureC = null, wttrTemperatureC = null)
        refreshInternal(forceNetwork = false)
    }

    /**
     * Each place id gets its own cache entry, so switching places never mixes cached readings.
     */
    private fun weatherCacheKey(location: WeatherLocation) = "weather_cache_v1_${location.id}"

    private fun saveWeatherCache(location: WeatherLocation, result: WeatherRefreshResult, updatedAt: Long) {
        val now = JSONObject()
            .put("temperatureC", result.now.temperatureC)
            .put("feelsLikeC", result.now.feelsLikeC)
            .put("humidityPercent", result.now.humidityPercent)
            .put("precipitationMm", result.now.precipitationMm)
            .put("weatherCode", result.now.weatherCode)
            .put("cloudCoverPercent", result.now.cloudCoverPercent)
            .put("windKmh", result.now.windKmh)
            .put("windDirection", result.now.windDirection)
            .put("pressureHpa", result.now.pressureHpa)
        val hours = JSONArray()
        result.hours.forEach { hour ->
            hours.put(JSONObject()
                .put("time", hour.time)
                .put("temperatureC", hour.temperatureC)
                .put("feelsLikeC", hour.feelsLikeC)
                .put("precipitationPercent", hour.precipitationPercent)
                .put("windKmh", hour.windKmh)
                .put("gustKmh", hour.gustKmh)
                .put("humidityPercent", hour.humidityPercent)
                .put("visibilityM", hour.visibilityM)
                .put("weatherCode", hour.weatherCode))
        }
        // The two optional temperatures are stored as JSON null so that optDouble reads them back
        // as NaN, which readWeatherCache turns into null.
        val root = JSONObject()
            .put("updatedAt", updatedAt)
            .put("now", now)
            .put("hours", hours)
            .put("metar", result.metar.first)
            .put("metarLabel", result.metar.second)
            .put("metNorwayTemperatureC", result.metNorwayTemperatureC ?: JSONObject.NULL)
            .put("wttrTemperatureC", result.wttrTemperatureC ?: JSONObject.NULL)
        prefs.edit().putString(weatherCacheKey(location), root.toString()).apply()
    }

    /**
     * Any missing or mistyped required field makes a get call throw, and runCatching turns that
     * into a null entry, which refreshInternal treats as no cache.
     */
    private fun readWeatherCache(location: WeatherLocation): WeatherCacheEntry? {
        val raw = prefs.getString(weatherCacheKey(location), null) ?: return null
        return runCatching {
            val root = JSONObject(raw)
            val nowJson = root.getJSONObject("now")
            val now = WeatherNow(
                temperatureC = nowJson.getDouble("temperatureC"),
                feelsLikeC = nowJson.getDouble("feelsLikeC"),
                humidityPercent = nowJson.getInt("humidityPercent"),
                precipitationMm = nowJson.getDouble("precipitationMm"),
                weatherCode = nowJson.getInt("weatherCode"),
                cloudCoverPercent = nowJson.getInt("cloudCoverPercent"),
                windKmh = nowJson.getDouble("windKmh"),
                windDirection = nowJson.getInt("windDirection"),
                pressureHpa = nowJson.getDouble("pressureHpa"),
            )
            val hoursJson = root.getJSONArray("hours")
            val hours = buildList {
                for (i in 0 until hoursJson.length()) {
                    val item = hoursJson.getJSONObject(i)
                    add(WeatherHour(
                        time = item.getString("time"),
                        temperatureC = item.getDouble("temperatureC"),
                        feelsLikeC = item.getDouble("feelsLikeC"),
                        precipitationPercent = item.getInt("precipitationPercent"),
                        windKmh = item.getDouble("windKmh"),
                        gustKmh = item.getDouble("gustKmh"),
                        humidityPercent = item.getInt("humidityPercent"),
                        visibilityM = item.getDouble("visibilityM"),
                        weatherCode = item.getInt("weatherCode"),
                    ))
                }
            }
            // optDouble returns NaN for both a JSON null and an absent key, so either case becomes
            // null here.
            val metNorway = root.optDouble("metNorwayTemperatureC").takeUnless { it.isNaN() }
            val wttr = root.optDouble("wttrTemperatureC").takeUnless { it.isNaN() }
            WeatherCacheEntry(
                WeatherRefreshResult(
                    now = now,
                    hours = hours,
                    metar = root.optString("metar") to root.optString("metarLabel"),
                    metNorwayTemperatureC = metNorway,
                    wttrTemperatureC = wttr,
                ),
                root.getLong("updatedAt"),
            )
        }.getOrNull()
    }

    /**
     * One malformed entry discards the whole list, and the app then starts with no saved places.
     * Missing admin1 or country read as empty strings, and a missing timezone reads as "auto".
     */
    private fun loadSavedLocations(): List<WeatherLocation> {
        val raw = prefs.getString("saved_locations", null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(WeatherLocation(item.getString("id"), item.getString("name"), item.optString("admin1"), item.optString("country"), item.getDouble("latitude"), item.getDouble("longitude"), item.optString("timezone", "auto")))
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun saveLocations(locations: List<WeatherLocation>) {
        val array = JSONArray()
        locations.forEach { location ->
            array.put(JSONObject().put("id", location.id).put("name", location.name).put("admin1", location.admin1).put("country", location.country).put("latitude", location.latitude).put("longitude", location.longitude).put("timezone", location.timezone))
        }
        prefs.edit().putString("saved_locations", array.toString()).apply()
    }

    private fun geocode(query: String): List<WeatherLocation> {
        val encoded = URLEncoder.encode(query, StandardCharsets.UTF_8.toString())
        // The result count is capped at eight, matching the saved-place cap.
        val root = JSONObject(get("https://geocoding-api.open-meteo.com/v1/search?name=$encoded&count=8&language=en&format=json"))
        val array = root.optJSONArray("results") ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val lat = item.optDouble("latitude")
                val lon = item.optDouble("longitude")
                val name = item.optString("name")
                // Entries without a name or with missing coordinates are skipped, because the id
                // below is built from them.
                if (name.isBlank() || lat.isNaN() || lon.isNaN()) continue
                // The id is the lowercased name with spaces turned into hyphens, plus the
                // coordinates rounded to three decimals. For example, "New York" at 40.71427,
                // -74.00597 gives "new-york-40.714--74.006", so the same place found again maps to
                // the same id.
                add(WeatherLocation(
                    id = "${name.lowercase().replace(" ", "-")}-${String.format(Locale.US, "%.3f", lat)}-${String.format(Locale.US, "%.3f", lon)}",
                    name = name,
                    admin1 = item.optString("admin1"),
                    country = item.optString("country"),
                    latitude = lat,
                    longitude = lon,
                    timezone = item.optString("timezone", "auto"),
                ))
            }
        }
    }

    private fun loadForecast(location: WeatherLocation): Pair<WeatherNow, List<WeatherHour>> {
        val url = "https://api.open-meteo.com/v1/forecast" +
            "?latitude=${location.latitude}&longitude=${location.longitude}" +
            "&current=temperature_2m,apparent_temperature,relative_humidity_2m,precipitation,weather_code,cloud_cover,wind_speed_10m,wind_direction_10m,surface_pressure" +
            "&hourly=temperature_2m,apparent_temperature,precipitation_probability,weather_code,wind_speed_10m,wind_gusts_10m,relative_humidity_2m,visibility" +
            "&forecast_days=3&timezone=auto"
        val root = JSONObject(get(url))
        val current = root.getJSONObject("current")
        // optDouble and optInt do not throw on missing fields: a missing double becomes NaN and a
        // missing int becomes 0.
        val now = WeatherNow(
            temperatureC = current.optDouble("temperature_2m"),
            feelsLikeC = current.optDouble("apparent_temperature"),
            humidityPercent = current.optInt("relative_humidity_2m"),
            precipitationMm = current.optDouble("precipitation"),
            weatherCode = current.optInt("weather_code"),
            cloudCoverPercent = current.optInt("cloud_cover"),
            windKmh = current.optDouble("wind_speed_10m"),
            windDirection = current.optInt("wind_direction_10m"),
            pressureHpa = current.optDouble("surface_pressure"),
        )
        val hourly = root.getJSONObject("hourly")
        val times = hourly.getJSONArray("time")
        val temps = hourly.getJSONArray("temperature_2m")
        val feels = hourly.getJSONArray("apparent_temperature")
        val rain = hourly.getJSONArray("precipitation_probability")
        val codes = hourly.getJSONArray("weather_code")
        val wind = hourly.getJSONArray("wind_speed_10m")
        val gust = hourly.getJSONArray("wind_gusts_10m")
        val humidity = hourly.getJSONArray("relative_humidity_2m")
        val visibility = hourly.getJSONArray("visibility")
        // Hourly times are local times without an offset, so a zone is needed to compare them with
        // now. The name "auto" is not a valid ZoneId, so an unusable name falls back to the device
        // zone.
        val zone = runCatching { ZoneId.of(root.optString("timezone", location.timezone)) }.getOrDefault(ZoneId.systemDefault())
        // Keep at most 24 hours, starting one hour before now.
        val cutoff = System.currentTimeMillis() - 60 * 60 * 1000L
        val parsed = buildList {
            for (i in 0 until times.length()) {
                val timeText = times.getString(i)
                // A time that cannot be parsed maps to epoch 0, which is always below the cutoff,
                // so that hour is skipped.
                val epoch = runCatching { LocalDateTime.parse(timeText).atZone(zone).toInstant().toEpochMilli() }.getOrDefault(0L)
                // For example, at 14:20 the cutoff is 13:20. The 13:00 slot is skipped and the
                // list starts at 14:00, then stops after 24 entries.
                if (epoch < cutoff) continue
                add(WeatherHour(timeText, temps.optDouble(i), feels.optDouble(i), rain.optInt(i), wind.optDouble(i), gust.optDouble(i), humidity.optInt(i), visibility.optDouble(i), codes.optInt(i)))
                if (size == 24) break
            }
        }
        return now to parsed
    }


    private fun loadMetNorwayTemperatureC(location: WeatherLocation): Double? {
        val root = JSONObject(get("https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=${location.latitude}&lon=${location.longitude}"))
        // An empty timeseries gives null. A missing object along the path throws, and the caller's
        // runCatching turns that into null.
        val first = root.getJSONObject("properties").getJSONArray("timeseries").let { if (it.length() == 0) return null else it.getJSONObject(0) }
        return first.getJSONObject("data").getJSONObject("instant").getJSONObject("details").optDouble("air_temperature").takeUnless { it.isNaN() }
    }

    private fun loadWttrTemperatureC(location: WeatherLocation): Double? {
        val root = JSONObject(get("https://wttr.in/${location.latitude},${location.longitude}?format=j1"))
        // wttr.in reports temp_C as a string. A missing array, an empty array or unparsable text
        // all give null.
        val current = root.optJSONArray("current_condition")?.let { if (it.length() == 0) return null else it.getJSONObject(0) } ?: return null
        return current.optString("temp_C").toDoubleOrNull()
    }

    private fun loadMetar(location: WeatherLocation, now: WeatherNow, hour: WeatherHour?): Pair<String, String> {
        // The nearest station is the one with the smallest haversineKm from the place. A live
        // report is tried only when that station is within 180 km.
        val station = AVIATION_STATIONS.minByOrNull { haversineKm(location.latitude, location.longitude, it.latitude, it.longitude) }
        if (station != null) {
            val distance = haversineKm(location.latitude, location.longitude, station.latitude, station.longitude)
            if (distance <= 180.0) {
                // A failed or blank fetch falls through to the estimated line instead of failing
                // the refresh.
                val raw = runCatching { get("https://aviationweather.gov/api/data/metar?ids=${station.icao}&format=raw&taf=false").trim() }.getOrDefault("")
                // The distance is truncated to whole kilometres in the label, so 35.8 km shows as
                // 35.
                if (raw.isNotBlank()) return raw to "${station.icao} · LIVE METAR · ${distance.toInt()} km"
            }
        }
        return syntheticMetarStyle(location, now, hour) to "METAR-STYLE · ESTIMATED FROM FORECAST"
    }

    // Builds a METAR-like line from forecast values when no live report is available.
    private fun syntheticMetarStyle(location: WeatherLocation, now: WeatherNow, hour: WeatherHour?): String {
        // For example, with 20 km/h wind, 247°, no hourly visibility, 50% cloud, 12.6 °C and
        // 1013.4 hPa, the result is 11 knots, direction 240, visibility 9999, BKN///, temperature
        // 13 and Q1013.
        val knots = (now.windKmh / 1.852).roundToInt().coerceAtLeast(0)
        // Integer division truncates the direction to a multiple of ten, so 247 becomes 240.
        val windDir = ((now.windDirection / 10) * 10).coerceIn(0, 360)
        // A missing hour defaults to 10 km. Anything of 9999 m or more is reported as 9999, and
        // smaller values are rounded and kept to four digits.
        val visibility = (hour?.visibilityM ?: 10_000.0).let { if (it >= 9999) 9999 else it.roundToInt().coerceIn(0, 9999) }
        val clouds = when {
            now.cloudCoverPercent < 15 -> "SKC"
            now.cloudCoverPercent < 45 -> "SCT///"
            now.cloudCoverPercent < 80 -> "BKN///"
            else -> "OVC///"
        }
        val temp = now.temperatureC.roundToInt()
        val pressure = now.pressureHpa.roundToInt().coerceAtLeast(0)
        // The place name is uppercased and cut to 12 characters. Wind is padded to three digits
        // for direction and two for speed, and visibility is padded to four digits.
        return "WX ${location.name.uppercase(Locale.ROOT).take(12)} ${windDir.toString().padStart(3, '0')}${knots.toString().padStart(2, '0')}KT ${visibility.toString().padStart(4, '0')} $clouds ${temp}/-- Q$pressure AUTO ESTIMATED"
    }

    /**
     * This is the single blocking HTTP helper used by every provider, so it must only be called
     * off the main thread.
     */
    private fun get(url: String): String {
        val connection = (URL(Endpoint.of(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 12000
            setRequestProperty("Accept", "application/json,text/plain,*/*")
            setRequestProperty("User-Agent", "AnonIncog-Comms/weather-v2")
        }
        return try {
            val code = connection.responseCode
            // A non-2xx status throws an IllegalStateException whose message can reach the UI
            // through refreshInternal's failure branch.
            if (code !in 200..299) error("Weather provider returned $code")
            // disconnect runs in finally on both success and failure, after the body has been
            // read.
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
    }
}
