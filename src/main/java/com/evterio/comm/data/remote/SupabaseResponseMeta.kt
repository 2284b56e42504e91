/*
 * Summary of one decoded response, read by the response logger.
 */
package com.evterio.comm.data.remote

data class SupabaseResponseMeta(
    val operation: String,
    val expectedType: String,
    val actualShape: SupabaseJsonShape,
    val rowCount: Int,
    val sanitizedError: String? = null
)
