/*
 * Draws a circular profile avatar that shows a decoded photo when one exists, otherwise a
 * generated tactical avatar or the label's initial, and opens a full-screen preview when tapped. A
 * blank seed takes an early path that never reads the view model. Otherwise the composable
 * collects the self photo path and auth state, treats the seed as the signed-in user when it
 * equals the remote user id, and prefers that local photo over the cached avatar the model
 * observes for the seed. Both photo sources go through one decoder that asks for full-colour,
 * unscaled bitmaps.
 */
package com.evterio.comm.core.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import com.evterio.comm.core.design.LocalTactical2Mode
import com.evterio.comm.core.design.LocalTacticalMode
import java.io.File

/**
 * Returns null when BitmapFactory cannot decode the file, which callers treat as having no photo.
 */
private fun decodeAvatarHighQuality(file: File): Bitmap? =
    BitmapFactory.Options().apply {
        // ARGB_8888 keeps 8 bits per channel with alpha, so the photo is not reduced to a
        // lower-precision format.
        inPreferredConfig = Bitmap.Config.ARGB_8888
        // Keeps the bitmap at the file's own pixel size instead of letting density settings
        // rescale it.
        inScaled = false
    }.let { options ->
        BitmapFactory.decodeFile(file.absolutePath, options)
    }

@Composable
fun ProfileAvatar(
    seed: String?,
    fallbackLabel: String,
    modifier: Modifier = Modifier,
    clickable: Boolean = true,
    model: ProfileAvatarViewModel = hiltViewModel(),
) {
    val tactical = LocalTacticalMode.current
    val tactical2 = LocalTactical2Mode.current
    // Keyed on seed and label, so switching to another contact starts with the preview closed.
    val previewSheetVisible = remember(seed, fallbackLabel) { mutableStateOf(false) }
    // For example, a label of "  alice " gives "A", and a blank label gives "?".
    val initial = fallbackLabel.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
    if (seed.isNullOrBlank()) {
        // A blank label still yields a fixed seed, so the generated avatar always has input.
        val avatarSeed = fallbackLabel.ifBlank { "unknown-contact" }
        // Only tactical mode is tappable here, because the plain-initial fallback has nothing to
        // preview.
        val seedModifier = if (clickable && tactical) Modifier.clickable { previewSheetVisible.value = true } else Modifier
        Box(
            modifier = modifier
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .then(seedModifier),
            contentAlignment = Alignment.Center,
        ) {
            if (tactical) {
                if (tactical2) {
                    Tactical2OperatorAvatar(avatarSeed, fallbackLabel, Modifier.fillMaxSize())
                } else {
                    TacticalCatalogAvatar(avatarSeed, fallbackLabel, Modifier.fillMaxSize())
                }
            } else {
                Text(initial)
            }
        }
        if (clickable && previewSheetVisible.value && tactical) {
            GeneratedAvatarDialog(
                seed = avatarSeed,
                label = fallbackLabel,
                tactical2 = tactical2,
                dismiss = { previewSheetVisible.value = false },
            )
        }
        return
    }

    val selfPhotoPath by model.selfPhotoPath.collectAsState()
    val authState by model.authState.collectAsState()
    val isSelf = seed == authState.remoteUserId
    // Null unless the seed is the signed-in user and the path names an existing, non-empty file;
    // the file is only re-checked when isSelf or the path changes.
    val selfFile = remember(isSelf, selfPhotoPath) {
        selfPhotoPath
            ?.takeIf { isSelf }
            ?.let(::File)
            ?.takeIf { it.isFile && it.length() > 0L }
    }
    // Keyed on path and length, so a replaced photo with a different size is decoded again.
    val selfBitmap = remember(selfFile?.absolutePath, selfFile?.length()) {
        selfFile?.let(::decodeAvatarHighQuality)
    }
    val state by model.observe(seed).collectAsState()
    // Runs again each time the seed changes; refresh itself takes no seed argument.
    LaunchedEffect(seed) {
        model.refresh()
    }
    val avatarPath = state.canonicalPath
    val avatarFile = state.cachedFile
    // Empty or missing cache files are skipped, so a partly written file falls back to the
    // generated avatar or the initial.
    val cachedBitmap = remember(avatarFile?.absolutePath, avatarPath) {
        avatarFile
            ?.takeIf { it.isFile && it.length() > 0L }
            ?.let(::decodeAvatarHighQuality)
    }
    // The signed-in user's local photo takes precedence over the cached avatar.
    val bitmap = selfBitmap ?: cachedBitmap
    // The plain initial is never clickable, since a preview needs either a photo or a generated
    // tactical avatar.
    val hasAvatar = bitmap != null || tactical
    val avatarClickModifier = if (clickable && hasAvatar) Modifier.clickable { previewSheetVisible.value = true } else Modifier
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(avatarClickModifier),
        contentAlignment = Alignment.Center,
    ) {
        // Display order is photo first, then the generated avatar in tactical mode, then the
        // initial.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Profile photo",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.High,
            )
        } else if (tactical) {
            if (tactical2) {
                Tactical2OperatorAvatar(seed, fallbackLabel, Modifier.fillMaxSize())
            } else {
                TacticalCatalogAvatar(seed, fallbackLabel, Modifier.fillMaxSize())
            }
        } else {
            Text(initial)
        }
    }
    if (clickable && previewSheetVisible.value && hasAvatar) {
        // The preview uses Fit to show the whole photo, whereas the circle above crops it.
        if (bitmap != null) {
            Dialog(
                onDismissRequest = { previewSheetVisible.value = false },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                // Tapping anywhere on the black backdrop closes the preview, as does the dialog's
                // own dismiss request.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .clickable { previewSheetVisible.value = false },
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Full profile photo",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        filterQuality = FilterQuality.High,
                    )
                }
            }
        } else {
            GeneratedAvatarDialog(
                seed = seed,
                label = fallbackLabel,
                tactical2 = tactical2,
                dismiss = { previewSheetVisible.value = false },
            )
        }
    }
}

/**
 * Shows the generated avatar in a full-screen black dialog at 320 dp with 12 dp padding, choosing
 * the operator or catalog style by tactical2 and closing on a tap or a dismiss request.
 */
@Composable
private fun GeneratedAvatarDialog(
    seed: String,
    label: String,
    tactical2: Boolean,
    dismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(onClick = dismiss),
            contentAlignment = Alignment.Center,
        ) {
            if (tactical2) {
                Tactical2OperatorAvatar(seed, label, Modifier.size(320.dp).padding(12.dp))
            } else {
                TacticalCatalogAvatar(seed, label, Modifier.size(320.dp).padding(12.dp))
            }
        }
    }
}
