/*
 * Fixed Compose sizes for the call avatar, control buttons and control panel corners.
 */
package com.evterio.comm.feature.callui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object CallUiTokens {
    val avatarSize = 132.dp
    val controlSize = 58.dp
    val controlPanelShape = RoundedCornerShape(34.dp)
}
