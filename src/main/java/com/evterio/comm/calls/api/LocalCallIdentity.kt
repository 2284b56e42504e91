/*
 * Pairs a user id with a device id as one plain value.
 */
package com.evterio.comm.calls.api

data class LocalCallIdentity(
    val userId: String,
    val deviceId: String,
)
