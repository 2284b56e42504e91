/*
 * Draws circular avatars from a seed. Each composable maps the seed to a variant through
 * Tactical2MissionAvatarCatalog, loads that variant's bitmap tile with the application context,
 * and shows it cropped to a circle. When the tile comes back null, it draws a filled circle with
 * the first character of the label instead. The two composables differ only in content description
 * and fallback background.
 */
package com.evterio.comm.core.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.evterio.comm.core.design.TacticalColors
import java.util.Locale

@Composable
fun TacticalCatalogAvatar(
    seed: String,
    fallbackLabel: String,
    modifier: Modifier = Modifier
) {
    // The application context stays the same across recompositions, so the tile cache key below
    // does not change when the activity changes.
    val context = LocalContext.current.applicationContext
    // Keying on seed means the variant is recomputed only when the seed changes, and the tile is
    // reloaded only when the variant changes.
    val variant = remember(seed) { Tactical2MissionAvatarCatalog.variantFor(seed) }
    val bitmap = remember(context, variant) { Tactical2MissionAvatarCatalog.tile(context, variant) }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Tactical fallback avatar",
            modifier = modifier.clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        Box(
            modifier = modifier
                .clip(CircleShape)
                .background(TacticalColors.surfaceSelected),
            contentAlignment = Alignment.Center
        ) {
            // Example: "  bravo" gives "B", and an empty or blank label gives "?". Locale.ROOT
            // keeps the uppercasing the same on every device locale.
            Text(
                text = fallbackLabel.trim().firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?",
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}

@Composable
fun Tactical2OperatorAvatar(
    seed: String,
    fallbackLabel: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current.applicationContext
    val variant = remember(seed) { Tactical2MissionAvatarCatalog.variantFor(seed) }
    val bitmap = remember(context, variant) { Tactical2MissionAvatarCatalog.tile(context, variant) }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Tactical 2 operator avatar",
            modifier = modifier.clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        // This uses a fixed color where the other composable uses TacticalColors.surfaceSelected.
        Box(
            modifier = modifier
                .clip(CircleShape)
                .background(Color(0xFF061008)),
            contentAlignment = Alignment.Center
        ) {
            // This follows the same first-character rule as the other fallback.
            Text(
                text = fallbackLabel.trim().firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?",
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}
