// Stand-in for the weather services the app fetches directly (open-meteo forecast and geocoding,
// met.no, wttr.in, aviationweather.gov METAR): each answer is computed from the request's place
// and the current time by one small model of sun, season and passing weather systems, in each
// service's own JSON or text shape (notes/backend.md section 6).
package standin.backend

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

object Weather {
    val HOSTS = setOf("api.open-meteo.com", "geocoding-api.open-meteo.com", "api.met.no", "wttr.in", "aviationweather.gov")

    /** The weather at one place and time. */
    class Cond(lat: Double, lon: Double, at: Instant) {
        private val days = at.epochSecond / 86_400.0
        private val solarHour = ((at.epochSecond % 86_400) / 3600.0 + lon / 15 + 48) % 24
        private val dayOfYear = at.atZone(ZoneOffset.UTC).dayOfYear
        private val system = sin(lat * 0.7 + lon * 0.3 + days * 0.9)
        val cloud = (50 + 48 * system).coerceIn(0.0, 100.0)
        val precipitation = if (cloud > 85) ((cloud - 85) / 6).round1() else 0.0
        val temperature = (27 - 0.4 * abs(lat) + 12 * sin(lat * PI / 180) * cos(2 * PI * (dayOfYear - 196) / 365) +
            5 * sin(2 * PI * (solarHour - 9) / 24) - 2 * system).round1()
        val humidity = (45 + 0.45 * cloud).roundToInt().coerceIn(5, 100)
        val wind = (6 + 18 * abs(sin(lon * 0.2 + days * 1.3))).round1()
        val gust = (wind * 1.6).round1()
        val windDirection = ((lat * 10 + lon * 3 + days * 40) % 360 + 360).roundToInt() % 360
        val pressure = (1013 + 12 * sin(days * 0.8 + lon * 0.05)).round1()
        val apparent = (temperature - wind * 0.1 + (humidity - 50) * 0.03).round1()
        val visibility = (24_000 - cloud * 150 - precipitation * 3000).coerceIn(500.0, 24_140.0).roundToInt()
        val precipitationProbability = ((cloud - 40) * 1.6).roundToInt().coerceIn(0, 100)
        val code = when {
            precipitation > 1 -> 63
            precipitation > 0 -> 61
            cloud < 20 -> 0
            cloud < 50 -> 1
            cloud < 80 -> 2
            else -> 3
        }

        /** An open-meteo variable by its name, or null for one the model does not know. */
        fun variable(name: String): Any? = when (name) {
            "temperature_2m" -> temperature
            "apparent_temperature" -> apparent
            "relative_humidity_2m" -> humidity
            "precipitation", "rain" -> precipitation
            "precipitation_probability" -> precipitationProbability
            "weather_code", "weathercode" -> code
            "cloud_cover" -> cloud.roundToInt()
            "wind_speed_10m" -> wind
            "wind_gusts_10m" -> gust
            "wind_direction_10m" -> windDirection
            "surface_pressure", "pressure_msl" -> pressure
            "visibility" -> visibility
            "is_day" -> if (solarHour in 6.0..18.0) 1 else 0
            else -> null
        }

        private fun Double.round1() = (this * 10).roundToInt() / 10.0
    }

    private class City(val name: String, val lat: Double, val lon: Double, val country: String, val code: String, val admin1: String, val zone: String)

    private val CITIES = listOf(
        City("London", 51.50853, -0.12574, "United Kingdom", "GB", "England", "Europe/London"),
        City("Paris", 48.85341, 2.3488, "France", "FR", "Île-de-France", "Europe/Paris"),
        City("Berlin", 52.52437, 13.41053, "Germany", "DE", "Berlin", "Europe/Berlin"),
        City("Madrid", 40.4165, -3.70256, "Spain", "ES", "Madrid", "Europe/Madrid"),
        City("Rome", 41.89193, 12.51133, "Italy", "IT", "Lazio", "Europe/Rome"),
        City("Lisbon", 38.71667, -9.13333, "Portugal", "PT", "Lisbon", "Europe/Lisbon"),
        City("Amsterdam", 52.37403, 4.88969, "Netherlands", "NL", "North Holland", "Europe/Amsterdam"),
        City("Oslo", 59.91273, 10.74609, "Norway", "NO", "Oslo", "Europe/Oslo"),
        City("Stockholm", 59.32938, 18.06871, "Sweden", "SE", "Stockholm", "Europe/Stockholm"),
        City("Warsaw", 52.22977, 21.01178, "Poland", "PL", "Masovia", "Europe/Warsaw"),
        City("Athens", 37.98376, 23.72784, "Greece", "GR", "Attica", "Europe/Athens"),
        City("Istanbul", 41.01384, 28.94966, "Türkiye", "TR", "Istanbul", "Europe/Istanbul"),
        City("Cairo", 30.06263, 31.24967, "Egypt", "EG", "Cairo", "Africa/Cairo"),
        City("Nairobi", -1.28333, 36.81667, "Kenya", "KE", "Nairobi", "Africa/Nairobi"),
        City("Dubai", 25.07725, 55.30927, "United Arab Emirates", "AE", "Dubai", "Asia/Dubai"),
        City("Mumbai", 19.07283, 72.88261, "India", "IN", "Maharashtra", "Asia/Kolkata"),
        City("Singapore", 1.28967, 103.85007, "Singapore", "SG", "", "Asia/Singapore"),
        City("Tokyo", 35.6895, 139.69171, "Japan", "JP", "Tokyo", "Asia/Tokyo"),
        City("Sydney", -33.86785, 151.20732, "Australia", "AU", "New South Wales", "Australia/Sydney"),
        City("New York", 40.71427, -74.00597, "United States", "US", "New York", "America/New_York"),
        City("Chicago", 41.85003, -87.65005, "United States", "US", "Illinois", "America/Chicago"),
        City("Los Angeles", 34.05223, -118.24368, "United States", "US", "California", "America/Los_Angeles"),
        City("Toronto", 43.70643, -79.39864, "Canada", "CA", "Ontario", "America/Toronto"),
        City("Mexico City", 19.42847, -99.12766, "Mexico", "MX", "Mexico City", "America/Mexico_City"),
        City("São Paulo", -23.5475, -46.63611, "Brazil", "BR", "São Paulo", "America/Sao_Paulo"),
        City("Buenos Aires", -34.61315, -58.37723, "Argentina", "AR", "Buenos Aires F.D.", "America/Argentina/Buenos_Aires"),
    )

    private val HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(ZoneOffset.UTC)

    fun handle(req: Req): Reply {
        val lat = (req.q("latitude") ?: req.q("lat"))?.toDoubleOrNull()
        val lon = (req.q("longitude") ?: req.q("lon"))?.toDoubleOrNull()
        return when (req.host) {
            "api.open-meteo.com" -> forecast(req, lat ?: return bad("latitude"), lon ?: return bad("longitude"))
            "geocoding-api.open-meteo.com" -> geocode(req)
            "api.met.no" -> metNo(lat ?: return bad("lat"), lon ?: return bad("lon"))
            "wttr.in" -> wttr(req)
            else -> metar(req)
        }
    }

    private fun bad(parameter: String) = Reply.json(400, obj("error" to true, "reason" to "Parameter '$parameter' is required"))

    private fun forecast(req: Req, lat: Double, lon: Double): Reply {
        val now = Instant.now()
        val quarter = now.truncatedTo(ChronoUnit.HOURS).plus(now.atZone(ZoneOffset.UTC).minute / 15 * 15L, ChronoUnit.MINUTES)
        // A variable name the model does not know gets null values here, where open-meteo rejects
        // the request with a 400 error.
        val current = req.q("current")?.split(',').orEmpty().filter { it.isNotBlank() }
        val hourly = req.q("hourly")?.split(',').orEmpty().filter { it.isNotBlank() }
        val start = now.truncatedTo(ChronoUnit.DAYS)
        // forecast_days is clamped into 1..16, where open-meteo answers 400 outside that range.
        val hours = (0 until 24 * (req.q("forecast_days")?.toIntOrNull() ?: 7).coerceIn(1, 16)).map { start.plus(it.toLong(), ChronoUnit.HOURS) }
        val conditions = hours.map { Cond(lat, lon, it) }
        val nowCond = Cond(lat, lon, quarter)
        // The times are always given as GMT with elevation 0, and there are no current_units or
        // hourly_units blocks; the timezone parameter, which open-meteo honors, is ignored.
        return Reply.json(200, obj(
            "latitude" to lat, "longitude" to lon, "generationtime_ms" to 0.1, "utc_offset_seconds" to 0,
            "timezone" to "GMT", "timezone_abbreviation" to "GMT", "elevation" to 0.0,
            "current" to (mapOf("time" to HOUR.format(quarter), "interval" to 900) + current.associateWith { nowCond.variable(it) }),
            "hourly" to (mapOf("time" to hours.map(HOUR::format)) + hourly.associateWith { v -> conditions.map { it.variable(v) } }),
        ))
    }

    private fun geocode(req: Req): Reply {
        val name = req.q("name").orEmpty().trim()
        // Only the fixed list of capitals is searched, so most places open-meteo knows find
        // nothing; ids come from the name's hash, not GeoNames ids.
        val found = CITIES.filter { name.length >= 2 && it.name.contains(name, ignoreCase = true) }
            .sortedBy { if (it.name.startsWith(name, ignoreCase = true)) 0 else 1 }
            .take(req.q("count")?.toIntOrNull() ?: 10)
        val results = found.map {
            mapOf("id" to abs(it.name.hashCode()), "name" to it.name, "latitude" to it.lat, "longitude" to it.lon, "elevation" to 0.0,
                "feature_code" to "PPLC", "country_code" to it.code, "timezone" to it.zone, "country" to it.country, "admin1" to it.admin1)
        }
        return Reply.json(200, if (results.isEmpty()) obj("generationtime_ms" to 0.1) else obj("results" to results, "generationtime_ms" to 0.1))
    }

    private fun metNo(lat: Double, lon: Double): Reply {
        val start = Instant.now().truncatedTo(ChronoUnit.HOURS)
        // There are only 48 hourly steps, each with next_1_hours only; met.no's forecast runs for
        // days, adds next_6_hours and next_12_hours, uses _night and _polartwilight symbol
        // variants, and refuses requests without an identifying User-Agent, which is not checked
        // here.
        val series = (0 until 48).map { i ->
            val time = start.plus(i.toLong(), ChronoUnit.HOURS)
            val c = Cond(lat, lon, time)
            mapOf(
                "time" to time.toString(),
                "data" to mapOf(
                    "instant" to mapOf("details" to mapOf(
                        "air_pressure_at_sea_level" to c.pressure, "air_temperature" to c.temperature,
                        "cloud_area_fraction" to c.cloud.roundToInt(), "relative_humidity" to c.humidity,
                        "wind_from_direction" to c.windDirection, "wind_speed" to ((c.wind / 3.6) * 10).roundToInt() / 10.0,
                    )),
                    "next_1_hours" to mapOf(
                        "summary" to mapOf("symbol_code" to when (c.code) { 0 -> "clearsky_day"; 1 -> "fair_day"; 2 -> "partlycloudy_day"; 3 -> "cloudy"; else -> "rain" }),
                        "details" to mapOf("precipitation_amount" to c.precipitation),
                    ),
                ),
            )
        }
        return Reply.json(200, obj(
            "type" to "Feature",
            "geometry" to mapOf("type" to "Point", "coordinates" to listOf(lon, lat, 0)),
            "properties" to mapOf(
                "meta" to mapOf("updated_at" to start.toString(), "units" to mapOf("air_temperature" to "celsius", "wind_speed" to "m/s")),
                "timeseries" to series,
            ),
        ))
    }

    /** `/<lat>,<lon>?format=j1` as JSON; any other format as wttr.in's one-line text. */
    private fun wttr(req: Req): Reply {
        val place = req.path.trim('/').split(',').mapNotNull { it.toDoubleOrNull() }
        // Only a lat,lon path finds a place; wttr.in also resolves place names and airport codes.
        if (place.size != 2) return Reply.text(404, "Unknown location")
        val (lat, lon) = place
        val c = Cond(lat, lon, Instant.now())
        // Any format other than j1, including none, gives this one line, where wttr.in with no
        // format sends its full text report.
        if (req.q("format") != "j1") return Reply.text(200, "${lat},${lon}: ${if (c.temperature >= 0) "+" else ""}${c.temperature.roundToInt()}°C\n")
        val description = when (c.code) { 0 -> "Clear"; 1 -> "Mainly clear"; 2 -> "Partly cloudy"; 3 -> "Overcast"; else -> "Light rain" }
        // The j1 body carries only current_condition and nearest_area, without wttr.in's forecast
        // days under weather.
        return Reply.json(200, obj(
            "current_condition" to listOf(mapOf(
                "temp_C" to c.temperature.roundToInt().toString(), "temp_F" to (c.temperature * 9 / 5 + 32).roundToInt().toString(),
                "FeelsLikeC" to c.apparent.roundToInt().toString(), "humidity" to c.humidity.toString(),
                "pressure" to c.pressure.roundToInt().toString(), "windspeedKmph" to c.wind.roundToInt().toString(),
                "winddirDegree" to c.windDirection.toString(), "cloudcover" to c.cloud.roundToInt().toString(),
                "precipMM" to c.precipitation.toString(), "visibility" to (c.visibility / 1000).toString(),
                "weatherDesc" to listOf(mapOf("value" to description)),
                "observation_time" to DateTimeFormatter.ofPattern("hh:mm a").withZone(ZoneOffset.UTC).format(Instant.now()),
            )),
            "nearest_area" to listOf(mapOf("latitude" to lat.toString(), "longitude" to lon.toString())),
        ))
    }

    /** Raw METAR lines; the station's place is derived from its ICAO code. */
    private fun metar(req: Req): Reply {
        // Any path ending in metar is accepted, and pressure is always a Q group in hPa, while
        // real US stations report an A group in inches of mercury.
        if (!req.path.trim('/').endsWith("metar")) return Reply.text(404, "Not found")
        val now = Instant.now()
        val lines = req.q("ids").orEmpty().split(',').map { it.trim().uppercase() }.filter { it.matches(Regex("[A-Z0-9]{4}")) }.map { icao ->
            val hash = abs(icao.hashCode())
            val c = Cond((hash % 140) - 70.0, (hash / 140 % 360) - 180.0, now)
            val dew = c.temperature - (100 - c.humidity) / 5.0
            fun temp(t: Double) = t.roundToInt().let { if (it < 0) "M%02d".format(-it) else "%02d".format(it) }
            val clouds = when { c.cloud < 15 -> "SKC"; c.cloud < 45 -> "SCT040"; c.cloud < 80 -> "BKN030"; else -> "OVC015" }
            val knots = (c.wind / 1.852).roundToInt()
            "$icao ${DateTimeFormatter.ofPattern("ddHHmm").withZone(ZoneOffset.UTC).format(now)}Z " +
                "%03d%02dKT %04d %s %s/%s Q%04d".format(c.windDirection / 10 * 10, knots, c.visibility.coerceAtMost(9999), clouds, temp(c.temperature), temp(dew), c.pressure.roundToInt())
        }
        return Reply.text(200, lines.joinToString("\n").let { if (it.isEmpty()) it else "$it\n" })
    }
}
