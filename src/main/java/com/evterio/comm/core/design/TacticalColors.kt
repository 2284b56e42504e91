package com.evterio.comm.core.design

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB hex; the leading 0xFF alpha makes every color fully opaque, so surfaces never
 * blend with what lies beneath.
 */
object TacticalColors {
    val Background = Color(0xFF090B0A)
    val BackgroundAlt = Color(0xFF0C0F0D)
    val Surface = Color(0xFF111512)
    val SurfaceElevated = Color(0xFF171C18)
    val SurfaceSelected = Color(0xFF20291C)
    val OutgoingBubble = Color(0xFF26351F)
    val IncomingBubble = Color(0xFF181C1A)
    val Olive = Color(0xFF7F9848)
    val OliveBright = Color(0xFFA1C45A)
    val OliveDark = Color(0xFF44552B)
    val Cyan = Color(0xFF42A9D8)
    val Amber = Color(0xFFC39A45)
    val TextPrimary = Color(0xFFF7F9F6)
    val TextSecondary = Color(0xFFE1E6E1)
    val TextMuted = Color(0xFFC4CBC5)
    val Divider = Color(0xFF3D4740)
    val Border = Color(0xFF566158)
}
