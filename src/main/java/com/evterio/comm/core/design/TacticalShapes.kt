package com.evterio.comm.core.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object TacticalShapes {
    val Card = RoundedCornerShape(11.dp)
    /**
     * Bubble repeats Card's 11dp radius, so changing one leaves the other as is.
     */
    val Bubble = RoundedCornerShape(11.dp)
    val Chip = RoundedCornerShape(6.dp)

    // Strongly rounded corners for input fields.
    val Input = RoundedCornerShape(23.dp)
}
