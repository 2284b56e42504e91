/*
 * Applies the wrapped comparator first and breaks its ties by timestamp, newest first, by swapping
 * the arguments.
 */
package com.evterio.comm.feature.alerts

internal class RemoteAlertsTimestampComparator(
    private val thenByDescending: Comparator<AlertCenterItem>,
) : Comparator<AlertCenterItem> {
    override fun compare(a: AlertCenterItem, b: AlertCenterItem): Int {
        val result = thenByDescending.compare(a, b)
        // Example: both alerts compare equal with timestamps 200 and 100, so the alert with 200
        // sorts first.
        return if (result != 0) result else compareValues(b.timestamp, a.timestamp).toInt()
    }
}
