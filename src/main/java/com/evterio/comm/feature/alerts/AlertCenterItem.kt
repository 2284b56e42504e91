/*
 * Describes one alert-centre entry: id, title, detail, severity, route and timestamp. It may also
 * carry a message route, navigation SOS alert, cross-app event or call record, and a priority that
 * defaults to 0.
 */
package com.evterio.comm.feature.alerts

import com.evterio.comm.core.callhistory.CallHistoryItem
import com.evterio.comm.core.crossapp.CrossAppEvent

data class AlertCenterItem(
    val id: String,
    val title: String,
    val detail: String,
    val severity: AlertSeverity,
    val route: String,
    val timestamp: Long,
    val messageRoute: String? = null,
    val navSos: NavSosAlert? = null,
    val crossApp: CrossAppEvent? = null,
    val priority: Int = 0,
    val call: CallHistoryItem? = null,
)
