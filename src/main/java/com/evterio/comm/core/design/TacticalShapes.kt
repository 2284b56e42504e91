package com.evterio.comm.core.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object TacticalShapes {
    val card = RoundedCornerShape(11.dp)
    /**
     * bubble repeats card's 11dp radius, so changing one leaves the other as is.
     */
    val bubble = RoundedCornerShape(11.dp)
    val chip = RoundedCornerShape(6.dp)

    // Strongly rounded corners for input fields.
    val input = RoundedCornerShape(23.dp)
}
