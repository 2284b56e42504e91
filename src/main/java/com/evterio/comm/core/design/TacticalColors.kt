package com.evterio.comm.core.design

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB hex; the leading 0xFF alpha makes every color fully opaque, so surfaces never
 * blend with what lies beneath.
 */
object TacticalColors {
    val background = Color(0xFF090B0A)
    val backgroundAlt = Color(0xFF0C0F0D)
    val surface = Color(0xFF111512)
    val surfaceElevated = Color(0xFF171C18)
    val surfaceSelected = Color(0xFF20291C)
    val outgoingBubble = Color(0xFF26351F)
    val incomingBubble = Color(0xFF181C1A)
    val olive = Color(0xFF7F9848)
    val oliveBright = Color(0xFFA1C45A)
    val oliveDark = Color(0xFF44552B)
    val cyan = Color(0xFF42A9D8)
    val amber = Color(0xFFC39A45)
    val textPrimary = Color(0xFFF7F9F6)
    val textSecondary = Color(0xFFE1E6E1)
    val textMuted = Color(0xFFC4CBC5)
    val divider = Color(0xFF3D4740)
    val border = Color(0xFF566158)

    // Input wells sit a step darker than surface, so fields read as recessed.
    val surfaceInput = Color(0xFF0D110E)
    // Resting field outline, quieter than border so the focused olive outline stands out.
    val inputBorder = Color(0xFF3A443C)
    // Header band behind olive icons; darker than oliveDark so olive still reads on it.
    val oliveDeep = Color(0xFF1E2714)
    // Selected-item colour, the olive that tacticalScheme also uses as primary.
    val accent = olive
}
