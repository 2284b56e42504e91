/*
 * Immutable user record of three strings; data-class equality compares all three.
 */
package com.evterio.comm.domain.model

data class User(
    val id: String,
    val name: String,
    val inRangeId: String,
)
