package com.evterio.comm.core.security

/** One touch point of a privacy gesture stroke, in screen pixels or, once normalized, unit space. */
data class PrivacyGesturePoint(val x: Float, val y: Float)
