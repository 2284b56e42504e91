package com.evterio.comm.feature.home

/** An aviation station: its ICAO code plus its position. */
internal data class AviationStation(val icao: String, val latitude: Double, val longitude: Double)
