/*
 * Three-level health status: healthy, degraded or failed.
 */
package com.evterio.comm.core.crossapp

enum class HealthState { HEALTHY, DEGRADED, FAILED }
