/*
 * Immutable value holding three display strings: a name, a status and an initial.
 */
package com.evterio.comm.feature.chat

internal data class DecoyCoverIdentity(
    val name: String,
    val status: String,
    val initial: String,
)
