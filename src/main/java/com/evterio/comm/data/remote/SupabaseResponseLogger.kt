/*
 * Writes one line per decoded response, giving the operation, expected type, actual shape and row
 * count, to the Android log. It logs at debug level normally and at warning level when a sanitized
 * error is present.
 */
package com.evterio.comm.data.remote

import android.util.Log

object SupabaseResponseLogger {
    private const val TAG = "SupabaseShape"

    fun log(meta: SupabaseResponseMeta) {
        val message = buildString {
            append("operation=").append(meta.operation)
            append(" expected=").append(meta.expectedType)
            append(" actual=").append(meta.actualShape.name.lowercase())
            append(" rows=").append(meta.rowCount)
            meta.sanitizedError?.let { append(" error=").append(it) }
        }
        try {
            if (meta.sanitizedError == null) Log.d(TAG, message) else Log.w(TAG, message)
        } catch (e: Throwable) {
            // Logging failures are ignored.
        }
    }
}
