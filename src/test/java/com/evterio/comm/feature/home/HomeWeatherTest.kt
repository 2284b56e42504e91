/*
 * Tests HomeWeatherViewModel against its shared preferences: places go in as a JSON array,
 * per-place caches go in as JSON objects, and a new view model is built to read them. State is
 * checked right after construction, so restoring from preferences happens without waiting on the
 * looper. The refresh test sends every provider URL to a closed local port through the
 * comm.endpoint system property, then drives the main looper with settle until loading ends. The
 * last test checks moonPhaseFor and haversineKm directly.
 */
package com.evterio.comm.feature.home

import android.app.Application
import android.content.Context
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Weather widget's data: saved places, the per-place cache (read back from its stored JSON),
 * and what is shown when a refresh cannot reach the providers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeWeatherTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * The view model's own file; the keys written below are the ones it reads.
     */
    private val prefs = context.getSharedPreferences("home_weather_widget", Context.MODE_PRIVATE)

    /**
     * The name defaults to the id with its first letter upper-cased, so p3 is named P3, which the
     * rename check relies on.
     */
    private fun place(id: String, name: String = id.replaceFirstChar(Char::uppercase)) =
        JSONObject().put("id", id).put("name", name).put("admin1", "").put("country", "Norway")
            .put("latitude", 60.0).put("longitude", 10.0).put("timezone", "Europe/Oslo")

    /**
     * Replaces the whole saved list; commit is synchronous, so a view model built next sees it.
     */
    private fun savePlaces(vararg places: JSONObject) =
        prefs.edit().putString("saved_locations", JSONArray(places.toList()).toString()).commit()

    /** A cache entry as the view model writes it: 7.5 °C now, two hours, no MET Norway value. */
    private fun cache(id: String, updatedAt: Long = System.currentTimeMillis(), temperature: Double = 7.5) {
        val now = JSONObject().put("temperatureC", temperature).put("feelsLikeC", 5.0).put("humidityPercent", 80)
            .put("precipitationMm", 0.2).put("weatherCode", 61).put("cloudCoverPercent", 90).put("windKmh", 18.0)
            .put("windDirection", 250).put("pressureHpa", 1004.0)
        fun hour(time: String) = JSONObject().put("time", time).put("temperatureC", 7.0).put("feelsLikeC", 4.0)
            .put("precipitationPercent", 70).put("windKmh", 20.0).put("gustKmh", 35.0).put("humidityPercent", 85)
            .put("visibilityM", 8000.0).put("weatherCode", 61)
        // updatedAt is what decides whether the stored reading is fresh enough to show without a
        // load.
        val root = JSONObject().put("updatedAt", updatedAt).put("now", now)
            .put("hours", JSONArray(listOf(hour("2026-01-01T10:00"), hour("2026-01-01T11:00"))))
            .put("metar", "ENGM 011020Z 25010KT").put("metarLabel", "ENGM · LIVE METAR · 35 km")
            .put("metNorwayTemperatureC", JSONObject.NULL).put("wttrTemperatureC", 12.5)
        prefs.edit().putString("weather_cache_v1_$id", root.toString()).commit()
    }

    private fun settle(done: () -> Boolean) {
        // After 20 seconds, check throws, so a refresh that never settles fails instead of
        // hanging.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs work queued on the main looper, where the view model's coroutines resume under
            // Robolectric, then sleeps so network threads can progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun aReadingCachedWithinTheHourIsShownAsStoredWithoutALoad() {
        savePlaces(place("oslo"))
        // Thirty minutes old, which is inside the hour, so loading stays false and the values come
        // back as stored.
        val updatedAt = System.currentTimeMillis() - 30 * 60 * 1000L
        cache("oslo", updatedAt)
        val state = HomeWeatherViewModel(context).state.value
        assertFalse(state.loading)
        assertEquals(7.5, state.current!!.temperatureC, 0.0)
        assertEquals(61, state.current!!.weatherCode)
        assertEquals(listOf("2026-01-01T10:00", "2026-01-01T11:00"), state.hours.map { it.time })
        assertEquals(8000.0, state.hours.first().visibilityM, 0.0)
        assertEquals("ENGM 011020Z 25010KT" to "ENGM · LIVE METAR · 35 km", state.metar to state.metarLabel)
        assertNull("a stored null stays absent", state.metNorwayTemperatureC)
        assertEquals(12.5, state.wttrTemperatureC!!, 0.0)
        assertEquals(updatedAt, state.updatedAt)
        assertNull(state.error)
    }

    @Test
    fun storedSettingsFallBackWhenMissingOrBroken() {
        savePlaces(place("oslo"), place("bergen"))
        cache("oslo")
        // An id missing from the saved list, to force the fallback.
        prefs.edit().putString("selected_location_id", "gone").commit()
        val vm = HomeWeatherViewModel(context)
        assertEquals("an unknown selection falls back to the first place", "oslo", vm.state.value.selectedLocationId)
        assertEquals(WeatherTemperatureUnit.CELSIUS, vm.state.value.temperatureUnit)
        vm.toggleTemperatureUnit()
        // A new view model reads Fahrenheit, so the toggle was persisted.
        assertEquals(WeatherTemperatureUnit.FAHRENHEIT, HomeWeatherViewModel(context).state.value.temperatureUnit)

        // One place without coordinates discards the stored list.
        savePlaces(place("oslo"), JSONObject().put("id", "bad").put("name", "Bad"))
        val broken = HomeWeatherViewModel(context).state.value
        assertTrue(broken.savedLocations.isEmpty())
        // Nothing is shown even though oslo still has the cache written above, since the discarded
        // list leaves no place to show it for.
        assertNull(broken.current)

        // A corrupt cache entry counts as none: nothing is shown from it.
        savePlaces(place("oslo"))
        prefs.edit().putString("weather_cache_v1_oslo", "{\"now\":{}}").commit()
        assertNull(HomeWeatherViewModel(context).state.value.current)
    }

    @Test
    fun placesAreCappedAtEightKeepTheirFirstEntryAndRemovalMovesTheSelection() {
        // Eight places, the cap, each cached so that selecting any of them has a reading.
        val ids = (1..8).map { "p$it" }
        savePlaces(*ids.map { place(it) }.toTypedArray())
        ids.forEach { cache(it) }
        val vm = HomeWeatherViewModel(context)

        // A ninth place leaves the list unchanged.
        vm.addLocation(WeatherLocation("p9", "P9", "", "", 1.0, 1.0, "auto"))
        assertEquals(ids, vm.state.value.savedLocations.map { it.id })
        assertEquals("a place left out by the cap is not selected", "p1", vm.state.value.selectedLocationId)
        // An id already saved keeps its stored entry, so the name stays P3, yet it still becomes
        // the selection.
        vm.addLocation(WeatherLocation("p3", "Renamed", "", "", 1.0, 1.0, "auto"))
        assertEquals("P3", vm.state.value.savedLocations.single { it.id == "p3" }.name)
        assertEquals("p3", vm.state.value.selectedLocationId)

        // Removing the selected place moves the selection to the first remaining one, and both
        // changes reach the preferences.
        vm.removeLocation("p3")
        assertEquals("p1", vm.state.value.selectedLocationId)
        val again = HomeWeatherViewModel(context).state.value
        assertEquals(ids - "p3", again.savedLocations.map { it.id })
        assertEquals("p1", again.selectedLocationId)

        // The query is trimmed first, so it is one letter long.
        vm.searchLocations(" a ")
        assertTrue("a one-letter search clears results without searching", vm.state.value.searchResults.isEmpty())
        assertFalse(vm.state.value.searching)
    }

    @Test
    fun aRefreshThatCannotReachTheProvidersKeepsTheSavedReadingAndSaysSo() {
        // The app's one endpoint setting sends every weather URL to a local port nobody listens on.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("comm.endpoint", "http://127.0.0.1:$closedPort")
        try {
            refreshWithoutProviders()
        } finally {
            // Cleared in finally so that a failing assertion cannot leave the property set for
            // later tests in the same JVM.
            System.clearProperty("comm.endpoint")
        }
    }

    private fun refreshWithoutProviders() {
        savePlaces(place("oslo"), place("bergen"))
        cache("oslo")
        val vm = HomeWeatherViewModel(context)
        vm.refresh()
        // refresh completes asynchronously, so the main looper is pumped until loading is false
        // again.
        settle { !vm.state.value.loading }
        assertEquals("Refresh failed · showing saved weather", vm.state.value.error)
        assertEquals(7.5, vm.state.value.current!!.temperatureC, 0.0)

        // A place with nothing saved has nothing to fall back on.
        vm.selectLocation("bergen")
        // Selecting a place starts its own load, which fails the same way.
        settle { !vm.state.value.loading }
        assertNull(vm.state.value.current)
        assertTrue(vm.state.value.error!!.isNotBlank())
    }

    @Test
    fun theMoonFollowsItsCycleAndDistancesAreGreatCircle() {
        // Each instant is close to the named phase, so illumination sits within two points of full
        // or dark.
        val full = moonPhaseFor(Instant.parse("2024-01-25T17:54:00Z").toEpochMilli())
        assertEquals("Full moon", full.label)
        assertTrue(full.illuminationPercent >= 98)
        val new = moonPhaseFor(Instant.parse("2024-01-11T11:57:00Z").toEpochMilli())
        assertEquals("New moon", new.label)
        assertTrue(new.illuminationPercent <= 2)
        assertEquals("Waxing crescent", moonPhaseFor(Instant.parse("2024-01-14T12:00:00Z").toEpochMilli()).label)
        // New York JFK to Los Angeles LAX is about 3,975 km.
        assertEquals(3975.0, haversineKm(40.6398, -73.7789, 33.9425, -118.4081), 25.0)
        assertEquals(0.0, haversineKm(59.9, 10.7, 59.9, 10.7), 1e-9)
    }
}
