/*
 * Holds a gesture as strokes, each stroke an ordered list of points.
 */
package com.evterio.comm.core.security

data class NormalizedPrivacyGesture(
    val strokes: List<List<PrivacyGesturePoint>>,
)
