/*
 * At intake, RED becomes CRITICAL priority and AMBER becomes HIGH.
 */
package com.evterio.comm.core.crossapp

import kotlinx.serialization.Serializable

@Serializable
enum class CrossAppSosSeverity { AMBER, RED }
