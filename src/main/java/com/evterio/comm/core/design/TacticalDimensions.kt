/*
 * Collects fixed dp sizes for chips, screen and row padding, avatars, hairlines and controls in
 * one object.
 */
package com.evterio.comm.core.design

import androidx.compose.ui.unit.dp

object TacticalDimensions {
    val ChipHeight = 30.dp
    val ScreenHorizontal = 12.dp
    val ScreenVertical = 8.dp
    val RowVertical = 8.dp
    val Avatar = 56.dp
    val CompactAvatar = 44.dp
    val Hairline = 1.dp
    /**
     * At 44dp this sits 4dp below TouchTarget's 48dp minimum.
     */
    val ControlHeight = 44.dp
    // Minimum size for a touch target.
    val TouchTarget = 48.dp
}
