/*
 * Draws a PIN-entry gate for a protected channel over a backdrop of fixed, blurred placeholder
 * bubbles, so no real message content is rendered here. All state is hoisted: the caller passes
 * the entered digits, loading flag, error texts and keypad order, and gets taps back through
 * onDigit, onDelete, onBack and onBiometric. Nothing is stored locally, so the caller must update
 * digits after each callback for the dots to change. The keypad list's first nine entries form a
 * 3x3 grid and its tenth sits alone on the bottom row beside Del.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evterio.comm.core.design.Muted

@Composable
fun ProtectedChatGate(
    channelName: String,
    digits: String,
    loading: Boolean,
    error: String?,
    keypad: List<Int>,
    showBiometric: Boolean,
    biometricError: String?,
    onBiometric: () -> Unit,
    onBack: () -> Unit,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // The backdrop is composed first so the translucent column below draws on top of it.
        FixedLockedChatBackdrop()
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background.copy(alpha = 0.78f))
                .padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.align(Alignment.Start)) {
                OutlinedButton(onClick = onBack) { Text("Back") }
            }
            Spacer(Modifier.height(28.dp))
            Text("🔒", style = MaterialTheme.typography.displaySmall)
            Text("PROTECTED CHAT", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
            Text(channelName, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Text("Enter your Comms PIN to reveal this conversation.", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            Spacer(Modifier.height(18.dp))
            // Shows six slots, for example digits "12" gives two filled and four hollow dots;
            // digits must hold at most six characters, because repeat rejects a negative count.
            val dots = "● ".repeat(digits.length) + "○ ".repeat(6 - digits.length)
            // The dot row switches to the error colour whenever an error is present, not only
            // while its message is shown.
            Text(dots, color = if (error == null) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.headlineMedium)
            if (error != null) Text(error, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            Spacer(Modifier.height(14.dp))
            // Only the first nine keypad entries are laid out three per row; with fewer than nine,
            // the last row is simply shorter.
            keypad.take(9).chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Every key is disabled while loading, so no digits can be added during that
                    // time.
                    row.forEach { digit -> Button(onClick = { onDigit(digit) }, modifier = Modifier.size(64.dp), enabled = !loading) { Text(digit.toString()) } }
                }
                Spacer(Modifier.height(8.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty 64dp slot balances Del, keeping the tenth key centred under the middle
                // column.
                Spacer(Modifier.size(64.dp))
                // The tenth entry falls back to 0 when the keypad is shorter; the label and
                // callback use the same expression, so they always agree.
                Button(onClick = { onDigit(keypad.getOrElse(9) { 0 }) }, modifier = Modifier.size(64.dp), enabled = !loading) { Text(keypad.getOrElse(9) { 0 }.toString()) }
                // Del is disabled when there is nothing to remove or while loading.
                OutlinedButton(onClick = onDelete, modifier = Modifier.size(64.dp), enabled = digits.isNotEmpty() && !loading) { Text("Del") }
            }
            if (loading) { Spacer(Modifier.height(12.dp)); CircularProgressIndicator(modifier = Modifier.size(24.dp)) }
            if (showBiometric) {
                Spacer(Modifier.height(18.dp))
                Text("OR", color = Muted, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = onBiometric, enabled = !loading) { Text("Touch ID / Face ID") }
                // The biometric error appears only inside this section, so it stays hidden
                // whenever showBiometric is false.
                if (biometricError != null) Text(biometricError, color = Muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Every placeholder bubble shares this fixed size, so the backdrop never varies with the
 * conversation.
 */
private val LockedPlaceholderWidth = 190.dp
private val LockedPlaceholderHeight = 48.dp

@Composable
private fun FixedLockedChatBackdrop() {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 92.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Six bubbles alternate sides by index parity, even on the left and odd on the right, to
        // resemble a conversation.
        repeat(6) { index ->
            val alignment = if (index % 2 == 0) Alignment.CenterStart else Alignment.CenterEnd
            Box(Modifier.fillMaxWidth(), contentAlignment = alignment) {
                Surface(
                    modifier = Modifier
                        .width(LockedPlaceholderWidth)
                        .height(LockedPlaceholderHeight)
                        .blur(12.dp),
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f),
                ) {}
            }
        }
    }
}
