/*
 * Holds one raw gesture as strokes, each an ordered point list.
 */
package com.evterio.comm.core.security

data class PrivacyGestureSample(
    val strokes: List<List<PrivacyGesturePoint>>
)
