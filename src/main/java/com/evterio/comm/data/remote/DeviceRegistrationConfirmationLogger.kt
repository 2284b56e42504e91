/*
 * Writes one debug log line per device confirmation, holding the row count, the configured column
 * list and an exception class name. On the error path the count is recomputed by normalizing the
 * raw text. It falls back to "unknown" when that throws or yields no array. Any failure of Log.d
 * itself is swallowed by runCatching.
 */
package com.evterio.comm.data.remote

import android.util.Log
import kotlinx.serialization.json.JsonArray

internal object DeviceRegistrationConfirmationLogger {
    private const val TAG = "DeviceRegistration"
    private const val OPERATION = "device.confirm_after_upsert"

    fun log(rowCount: Int) {
        write(rowCount = rowCount.toString(), exceptionClass = "none")
    }

    fun log(raw: String, error: Throwable) {
        val rowCount = runCatching { SupabaseResponseDecoder.normalized(raw, OPERATION) }
            .getOrNull()
            ?.let { it as? JsonArray }
            ?.size
            ?.toString()
            ?: "unknown"
        write(rowCount = rowCount, exceptionClass = error::class.simpleName ?: "SerializationException")
    }

    private fun write(rowCount: String, exceptionClass: String) {
        val message = "operation=$OPERATION returned_row_count=$rowCount selected_columns=" +
            DEVICE_REGISTRATION_CONFIRMATION_COLUMNS.joinToString(",") +
            " serialization_exception=$exceptionClass"
        runCatching { Log.d(TAG, message) }
    }
}
