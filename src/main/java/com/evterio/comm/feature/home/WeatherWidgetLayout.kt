/*
 * Closed set of two widget layouts, Minimal and Detailed.
 */
package com.evterio.comm.feature.home

enum class WeatherWidgetLayout { Minimal, Detailed }
