package com.evterio.comm.feature.home

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** An aviation station: its ICAO code plus its position. */
internal data class AviationStation(val icao: String, val latitude: Double, val longitude: Double)

/**
 * Airports that publish METAR, for the live line of the weather widget. Only the nearest one
 * within 180 km is used, so places far from all of these fall back to the estimated line.
 */
internal val AVIATION_STATIONS = listOf(
    AviationStation("KJFK", 40.6398, -73.7789),
    AviationStation("KLGA", 40.7769, -73.8740),
    AviationStation("KBOS", 42.3656, -71.0096),
    AviationStation("KPHL", 39.8719, -75.2411),
    AviationStation("KIAD", 38.9445, -77.4558),
    AviationStation("KATL", 33.6367, -84.4281),
    AviationStation("KMIA", 25.7932, -80.2906),
    AviationStation("KMCO", 28.4294, -81.3090),
    AviationStation("KORD", 41.9786, -87.9048),
    AviationStation("KDTW", 42.2124, -83.3534),
    AviationStation("KMSP", 44.8820, -93.2218),
    AviationStation("KDFW", 32.8968, -97.0380),
    AviationStation("KIAH", 29.9844, -95.3414),
    AviationStation("KDEN", 39.8617, -104.6731),
    AviationStation("KPHX", 33.4343, -112.0116),
    AviationStation("KLAS", 36.0801, -115.1523),
    AviationStation("KLAX", 33.9425, -118.4081),
    AviationStation("KSFO", 37.6190, -122.3749),
    AviationStation("KSEA", 47.4490, -122.3093),
    AviationStation("PANC", 61.1743, -149.9963),
    AviationStation("PHNL", 21.3187, -157.9225),
    AviationStation("CYYZ", 43.6772, -79.6306),
    AviationStation("CYUL", 45.4706, -73.7408),
    AviationStation("CYVR", 49.1939, -123.1844),
    AviationStation("MMMX", 19.4363, -99.0721),
    AviationStation("EGLL", 51.4700, -0.4543),
    AviationStation("EGCC", 53.3537, -2.2750),
    AviationStation("EIDW", 53.4213, -6.2701),
    AviationStation("LFPG", 49.0097, 2.5479),
    AviationStation("EHAM", 52.3086, 4.7639),
    AviationStation("EBBR", 50.9014, 4.4844),
    AviationStation("EDDF", 50.0333, 8.5706),
    AviationStation("EDDM", 48.3538, 11.7861),
    AviationStation("EDDB", 52.3667, 13.5033),
    AviationStation("LSZH", 47.4647, 8.5492),
    AviationStation("LOWW", 48.1103, 16.5697),
    AviationStation("LIRF", 41.8003, 12.2389),
    AviationStation("LIMC", 45.6306, 8.7281),
    AviationStation("LEMD", 40.4719, -3.5626),
    AviationStation("LEBL", 41.2971, 2.0785),
    AviationStation("LPPT", 38.7813, -9.1359),
    AviationStation("EKCH", 55.6180, 12.6560),
    AviationStation("ENGM", 60.1939, 11.1004),
    AviationStation("ESSA", 59.6519, 17.9186),
    AviationStation("EFHK", 60.3172, 24.9633),
    AviationStation("EPWA", 52.1657, 20.9671),
    AviationStation("LKPR", 50.1008, 14.2600),
    AviationStation("LGAV", 37.9364, 23.9445),
    AviationStation("LTFM", 41.2753, 28.7519),
    AviationStation("OMDB", 25.2528, 55.3644),
    AviationStation("VIDP", 28.5665, 77.1031),
    AviationStation("ZBAA", 40.0799, 116.6031),
    AviationStation("VHHH", 22.3080, 113.9185),
    AviationStation("RKSI", 37.4602, 126.4407),
    AviationStation("RJTT", 35.5523, 139.7800),
    AviationStation("WSSS", 1.3502, 103.9940),
    AviationStation("YSSY", -33.9461, 151.1772),
    AviationStation("NZAA", -37.0082, 174.7850),
    AviationStation("SBGR", -23.4356, -46.4731),
    AviationStation("SAEZ", -34.8222, -58.5358),
    AviationStation("FAOR", -26.1392, 28.2460),
)

/** Great-circle distance in km between two points given in degrees (mean earth radius). */
internal fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}
