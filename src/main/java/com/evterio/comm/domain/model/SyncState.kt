/*
 * Plain enum of four sync states, with no fields or behaviour of its own.
 */
package com.evterio.comm.domain.model

/** Sync state. */
enum class SyncState {
    LocalOnly, Pending, Synced, Failed
}
