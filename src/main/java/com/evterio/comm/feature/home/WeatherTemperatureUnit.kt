/*
 * Closed set of two temperature scales, Celsius and Fahrenheit.
 */
package com.evterio.comm.feature.home

enum class WeatherTemperatureUnit { CELSIUS, FAHRENHEIT }
