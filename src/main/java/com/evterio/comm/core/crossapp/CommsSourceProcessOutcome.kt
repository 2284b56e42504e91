/*
 * Five outcome constants, with no fields or behaviour of their own.
 */
package com.evterio.comm.core.crossapp

enum class CommsSourceProcessOutcome {
    PENDING,
    CONFIRMED,
    ALREADY_APPLIED,
    REJECTED,
    RETRYABLE,
}
