/*
 * Stored by name under sos_lifecycle and parsed back case-insensitively.
 */
package com.evterio.comm.core.crossapp

import kotlinx.serialization.Serializable

@Serializable
enum class CrossAppSosLifecycle { ACTIVE, RESOLVED, CANCELLED }
