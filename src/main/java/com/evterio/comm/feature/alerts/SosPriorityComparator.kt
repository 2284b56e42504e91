/*
 * Sorts alerts by descending alertPriority, comparing b before a; equal priorities return 0.
 */
package com.evterio.comm.feature.alerts

internal class SosPriorityComparator : Comparator<AlertCenterItem> {
    override fun compare(a: AlertCenterItem, b: AlertCenterItem): Int =
        compareValues(AlertsViewModel.alertPriority(b), AlertsViewModel.alertPriority(a))
}
