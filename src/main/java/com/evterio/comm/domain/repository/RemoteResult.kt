/*
 * Outcome of a remote call: either Success with a value or Failure with details. Failure is a
 * RemoteResult<Nothing>, so it fits any result type.
 */
package com.evterio.comm.domain.repository

sealed interface RemoteResult<out T> {
    data class Success<T>(val value: T) : RemoteResult<T>
    data class Failure(
        val code: String,
        val message: String,
        val retryable: Boolean = true,
        val stage: String = code,
        val category: String = code,
        val httpStatus: Int? = null,
        val postgrestCode: String? = null,
        val timestamp: Long = System.currentTimeMillis(),
    ) : RemoteResult<Nothing> {
        /**
         * Message-only form: the code is REMOTE_ERROR and the failure is retryable. Stage and
         * category default to the code, so they also become REMOTE_ERROR.
         */
        constructor(message: String) : this("REMOTE_ERROR", message, true)
        /**
         * Copies every field except code into a SafeDiagnostic.
         */
        fun diagnostic(): SafeDiagnostic = SafeDiagnostic(stage, category, httpStatus, postgrestCode, message, retryable, timestamp)
    }
}
