/*
 * Renders a six-slot PIN progress line above a 3x3 grid of digit buttons, followed by a bottom row
 * holding the tenth digit and a delete key. Keys appear in the order of the supplied list. The
 * caller holds the entered PIN: this composable only reports taps through onDigit and onDelete,
 * and shows progress from filled. secureScrambledKeypad returns a shuffled digit order that can be
 * passed in as keypad, so key positions can change between uses.
 */
package com.evterio.comm.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.security.SecureRandom

/**
 * Serves both as the fallback layout and as the starting order for shuffling. In this order the
 * grid shows 1 to 9 and the bottom row shows 0.
 */
private val STANDARD_PIN_KEYPAD = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 0)

@Composable
fun AnonIncogPinKeypad(
    filled: Int,
    keypad: List<Int>,
    enabled: Boolean,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only accept a keypad holding each digit 0-9 exactly once; otherwise fall back to the standard layout.
    val safeKeys = if (keypad.size == 10 && keypad.toSet() == (0..9).toSet()) keypad else STANDARD_PIN_KEYPAD
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier,
    ) {
        // Both counts are clamped so the line always shows six symbols. For example, filled = 2
        // gives two filled and four empty dots, and filled = 8 gives six filled dots and no empty
        // ones.
        Text(
            text = "● ".repeat(filled.coerceIn(0, 6)) + "○ ".repeat((6 - filled).coerceIn(0, 6)),
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.size(14.dp))
        // The first nine entries form three rows of three, and index 9 is left for the bottom row.
        safeKeys.take(9).chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { digit ->
                    Button(
                        onClick = { onDigit(digit) },
                        modifier = Modifier.size(64.dp),
                        enabled = enabled,
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp),
                    ) { Text(digit.toString()) }
                }
            }
            Spacer(Modifier.size(8.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // This blank 64dp slot keeps the tenth digit under the middle column.
            Spacer(Modifier.size(64.dp))
            Button(
                onClick = { onDigit(safeKeys[9]) },
                modifier = Modifier.size(64.dp),
                enabled = enabled,
                shape = RoundedCornerShape(8.dp),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp),
            ) { Text(safeKeys[9].toString()) }
            // The delete key is disabled while filled is 0, so onDelete cannot fire when no digit
            // has been entered.
            OutlinedButton(
                onClick = onDelete,
                modifier = Modifier.size(64.dp),
                enabled = enabled && filled > 0,
                shape = RoundedCornerShape(8.dp),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp),
            ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Delete") }
        }
    }
}

// Fisher-Yates shuffle of the standard digits.
fun secureScrambledKeypad(random: SecureRandom = SecureRandom()): List<Int> {
    val out = STANDARD_PIN_KEYPAD.toMutableList()
    // Each position i from 9 down to 1 swaps with a random index in 0..i. With a uniform source,
    // every one of the 10! orderings is equally likely.
    for (i in out.lastIndex downTo 1) {
        val j = random.nextInt(i + 1)
        val tmp = out[i]
        out[i] = out[j]
        out[j] = tmp
    }
    return out
}
