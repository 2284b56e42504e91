/*
 * Holds a decoded response as either a typed value or a failure, each keeping the response
 * metadata.
 */
package com.evterio.comm.data.remote

sealed interface SupabaseDecoded<out T> {
    data class Value<T>(
        val value: T,
        val meta: SupabaseResponseMeta,
    ) : SupabaseDecoded<T>

    data class Failure(
        val meta: SupabaseResponseMeta,
        val empty: Boolean,
    ) : SupabaseDecoded<Nothing>
}
