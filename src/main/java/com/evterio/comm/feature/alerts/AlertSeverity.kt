/*
 * Three alert levels, declared in the order Critical, Warning, Info.
 */
package com.evterio.comm.feature.alerts

enum class AlertSeverity { Critical, Warning, Info }
