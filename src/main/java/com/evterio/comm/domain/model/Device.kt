/*
 * Describes a device by id and name, with trusted and online flags.
 */
package com.evterio.comm.domain.model

data class Device(
    val id: String,
    val name: String,
    val trusted: Boolean,
    val online: Boolean,
)
