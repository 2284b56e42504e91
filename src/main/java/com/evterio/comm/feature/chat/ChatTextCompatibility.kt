/*
 * Holds two internal Text overloads for the chat package. One turns three glyph strings into
 * Material icons with spoken content descriptions, and the other hands text and colour straight to
 * a text composable. A caller that passes one of the glyphs therefore gets a fixed-size icon in
 * place of the character.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

// Known glyph labels are drawn as icons; any other text is shown as plain text.
@Composable
internal fun Text(
    text: String,
    style: TextStyle
) {
    // Matching uses the whole string, so a glyph with anything added, such as a trailing space,
    // goes to the else branch. The icons ignore style, so their size comes only from the fixed dp
    // values.
    when (text) {
        "\uFF0B" -> Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Attach",
            modifier = Modifier.size(20.dp)
        )

        "\u27A4" -> Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send",
            modifier = Modifier.size(19.dp)
        )

        "\u2193" -> Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "Jump to latest",
            modifier = Modifier.size(22.dp)
        )

        else -> Text(text = text, style = style)
    }
}

// Plain text in the given colour, for labels that are never glyphs.
@Composable
internal fun Text(
    text: String,
    color: Color,
    style: TextStyle
) {
    // The extra color parameter keeps calls here apart from the glyph-matching overload, so these
    // labels never become icons.
    Text(text = text, color = color, style = style)
}
