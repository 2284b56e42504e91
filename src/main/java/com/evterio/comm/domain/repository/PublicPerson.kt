/*
 * A visible identity made of a display name and a callsign.
 */
package com.evterio.comm.domain.repository

data class PublicPerson(
    val displayName: String,
    val callsign: String
)
