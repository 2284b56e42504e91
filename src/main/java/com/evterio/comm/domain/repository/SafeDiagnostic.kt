/*
 * Holds one failure report: stage, category, nullable HTTP status and code, and whether to retry.
 */
package com.evterio.comm.domain.repository

data class SafeDiagnostic(
    val stage: String,
    val category: String,
    val httpStatus: Int?,
    val postgrestCode: String?,
    val message: String,
    val retryable: Boolean,
    val timestamp: Long
)
