/*
 * Wraps the outcome of a crypto operation as either a value or a CryptoError.
 */
package com.evterio.comm.domain.model

sealed interface CryptoResult<out T> {
    data class Success<T>(val value: T) : CryptoResult<T>
    /**
     * Because Failure is typed on Nothing, it fits any CryptoResult<T>.
     */
    data class Failure(val error: CryptoError) : CryptoResult<Nothing>
}
