/*
 * Maps each voice-control role to a Material filled icon, so controls refer to an action rather
 * than a glyph; each property is a getter, so the icon is read from Icons on every access.
 */
package com.evterio.comm.feature.chat.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicNone
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.vector.ImageVector

/** The icons of the voice controls, named by what they do. */
internal object AppIcons {
    val Mic: ImageVector get() = Icons.Filled.Mic
    /**
     * The enhanced recording mode uses the waveform glyph, which sets it apart from the raw
     * microphone mode below.
     */
    val VoiceEnhanced: ImageVector get() = Icons.Filled.GraphicEq
    val VoiceRaw: ImageVector get() = Icons.Filled.MicNone
    val Delete: ImageVector get() = Icons.Filled.Delete
    val Pause: ImageVector get() = Icons.Filled.Pause
    val Play: ImageVector get() = Icons.Filled.PlayArrow
    /**
     * The auto-mirrored Send icon flips in right-to-left layouts.
     */
    val Send: ImageVector get() = Icons.AutoMirrored.Filled.Send
}
