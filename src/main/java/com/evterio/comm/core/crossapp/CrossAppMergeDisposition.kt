/*
 * Names the four outcomes recorded for one event's merge.
 */
package com.evterio.comm.core.crossapp

enum class CrossAppMergeDisposition {
    INSERTED,
    UPDATED,
    UNCHANGED,
    STALE,
}
