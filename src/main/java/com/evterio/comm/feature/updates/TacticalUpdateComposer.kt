/*
 * Shows a full-screen dialog for writing a story made of a text body, at most one photo or video,
 * and an audience choice, then hands the result to the caller. The body, audience key, ticked
 * contact ids, trim dialog flag and clip range live in local remembered state. The media and the
 * publishing and mediaBusy flags come from the caller, who is also expected to handle every
 * choose, crop, trim and clear callback and to send back an updated media value. Publishing passes
 * the trimmed body, the audience key and the id set to publish. TacticalMediaPreview and
 * TacticalUtilityButton draw parts of the screen, and the two formatters at the end turn
 * milliseconds and byte counts into short labels.
 */
package com.evterio.comm.feature.updates

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.evterio.comm.core.design.TacticalColors
import com.evterio.comm.core.design.TacticalField
import com.evterio.comm.core.design.TacticalFilterChip
import com.evterio.comm.core.design.TacticalPrimaryButton
import com.evterio.comm.core.design.TacticalSecondaryButton
import com.evterio.comm.core.design.TacticalShapes
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.domain.model.InRangeContact

@Composable
fun TacticalUpdateComposer(
    contacts: List<InRangeContact>,
    selfName: String,
    publishing: Boolean,
    mediaBusy: Boolean,
    media: PreparedUpdateMedia?,
    close: () -> Unit,
    choosePhoto: () -> Unit,
    chooseVideo: () -> Unit,
    camera: () -> Unit,
    preview: (PreparedUpdateMedia) -> Unit,
    crop: () -> Unit,
    trim: (Long, Long) -> Unit,
    clearMedia: () -> Unit,
    publish: (String, String, Set<String>) -> Unit,
) {
    // Held with remember and not rememberSaveable, so the draft text is lost if the dialog leaves
    // composition or the activity is recreated.
    var body by remember { mutableStateOf("") }
    // Always one of the three keys listed in privacyOptions, starting at "contacts"; the key
    // string itself is what publish receives.
    var privacyWire by remember { mutableStateOf("contacts") }
    // The set holds the ids of ticked contacts and is the set passed to publish.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // The trim dialog is drawn only while this is true and the current media kind is "video".
    var trimOpen by remember { mutableStateOf(false) }
    // Converts milliseconds to fractional seconds for the slider, for example 12_500 ms gives
    // 12.5f; no media gives 0f.
    val durationSeconds = (media?.durationMs ?: 0L) / 1000f
    // Null when there is no media, which still counts as a distinct remember key.
    val mediaKey = media?.file?.absolutePath
    // Reset the clip range whenever a different media file or duration comes in
    var trimRange by remember(mediaKey, durationSeconds) {
        // coerceAtLeast keeps the end above zero, so a photo or a zero-length clip still gets the
        // range 0f..0.1f.
        mutableStateOf(0f..durationSeconds.coerceAtLeast(0.1f))
    }
    // Pairs of wire key and on-screen label; the list never changes, so it is built only once.
    val privacyOptions = remember {
        listOf(
            "contacts" to "MY CONTACTS",
            "selected" to "SELECTED CONTACTS",
            "exclude" to "MY CONTACTS EXCEPT\u2026"
        )
    }
    // Publishing needs text or media, no work in flight, and at least one ticked contact in
    // "selected" mode; for example, body "hi" in "selected" mode with nothing ticked gives false.
    // "exclude" mode is allowed with an empty set.
    val canPublish = (body.isNotBlank() || media != null) && !publishing && !mediaBusy &&
        (privacyWire != "selected" || selected.isNotEmpty())

    // The dialog itself carries no size limits; the Surface inside it sets the size.
    Dialog(
        // Dismissal is blocked while publishing or while media is being processed
        onDismissRequest = { if (!publishing && !mediaBusy) close() }
    ) {
        // Takes 94% of the height the dialog allows, leaving a small margin above and below.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .border(1.dp, TacticalColors.border, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            color = TacticalColors.surfaceElevated,
        ) {
            // The stack is a fixed header, a scrolling middle and a fixed footer; the footer stays
            // visible because the middle takes the weighted space.
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(TacticalColors.oliveDeep)
                        .padding(horizontal = 12.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.DynamicFeed,
                        contentDescription = null,
                        modifier = Modifier.size(21.dp),
                        tint = TacticalColors.olive
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(
                        text = "NEW STORY",
                        modifier = Modifier.weight(1f),
                        color = TacticalColors.textPrimary,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // Disabled under the same conditions that block dismissing the dialog, so the
                    // user cannot close the dialog while work is running.
                    IconButton(onClick = close, enabled = !publishing && !mediaBusy) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = TacticalColors.textSecondary)
                    }
                }
                // weight(1f) gives this column only the height left over by the header and footer,
                // and verticalScroll lets longer content scroll inside that space.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(11.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(TacticalColors.surfaceInput)
                                .border(1.dp, TacticalColors.border, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Person,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = TacticalColors.textMuted
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // A blank or whitespace-only name falls back to "OPERATOR" before it is
                        // uppercased.
                        Text(
                            text = selfName.ifBlank { "OPERATOR" }.uppercase(),
                            color = TacticalColors.textPrimary,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }

                    // Tapping the preview calls preview with the current media, and its close
                    // badge calls clearMedia; both stop responding while mediaBusy is true.
                    TacticalMediaPreview(
                        media = media,
                        mediaBusy = mediaBusy,
                        preview = preview,
                        clearMedia = clearMedia
                    )

                    Text(
                        text = "MESSAGE",
                        color = TacticalColors.olive,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // No length limit is enforced; the field is disabled while publishing or
                    // processing media, and disabled colours keep the same container background.
                    OutlinedTextField(
                        value = body,
                        onValueChange = { body = it },
                        modifier = Modifier.fillMaxWidth().height(106.dp),
                        enabled = !publishing && !mediaBusy,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(lineHeight = 18.sp),
                        shape = RoundedCornerShape(8.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = TacticalColors.surfaceInput,
                            unfocusedContainerColor = TacticalColors.surfaceInput,
                            focusedBorderColor = TacticalColors.olive,
                            unfocusedBorderColor = TacticalColors.inputBorder,
                            focusedTextColor = TacticalColors.textPrimary,
                            unfocusedTextColor = TacticalColors.textPrimary,
                            cursorColor = TacticalColors.olive,
                            disabledContainerColor = TacticalColors.surfaceInput,
                            disabledBorderColor = TacticalColors.inputBorder,
                            disabledTextColor = TacticalColors.textMuted
                        )
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Picking or capturing media is blocked while publishing or while media is
                        // being processed.
                        TacticalUtilityButton("PHOTO", Icons.Default.Image, !publishing && !mediaBusy, choosePhoto)
                        TacticalUtilityButton("VIDEO", Icons.Default.PlayArrow, !publishing && !mediaBusy, chooseVideo)
                        TacticalUtilityButton("CAMERA", Icons.Default.CameraAlt, !publishing && !mediaBusy, camera)
                        // Crop is offered only when the current media kind is exactly "photo", and
                        // trim only when it is exactly "video".
                        TacticalUtilityButton("CROP", Icons.Default.Crop, media?.kind == "photo" && !mediaBusy, crop)
                        // Opening the dialog first resets the range to the whole clip, so a range
                        // dragged earlier and then cancelled is not kept.
                        TacticalUtilityButton("TRIM", Icons.Default.ContentCut, media?.kind == "video" && !mediaBusy) {
                            trimRange = 0f..durationSeconds.coerceAtLeast(0.1f)
                            trimOpen = true
                        }
                        Spacer(Modifier.weight(1f))
                        // String.length counts UTF-16 code units, so some emoji add two to this
                        // number.
                        Text(
                            text = "${body.length}",
                            color = TacticalColors.textMuted,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }

                    // Given an empty value string and a no-op click handler, so it only shows the
                    // lock icon and the heading.
                    TacticalField(Icons.Default.Lock, "WHO CAN SEE THIS?", "") {}
                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        // Choosing "selected" or "exclude" empties the set, so ids ticked under
                        // one mode never carry over to the other. Choosing "contacts" leaves the
                        // set as it is, and publish still receives it.
                        privacyOptions.forEach { option ->
                            TacticalFilterChip(
                                selected = privacyWire == option.first,
                                label = option.second,
                                onClick = {
                                    privacyWire = option.first
                                    if (option.first != "contacts") selected = emptySet()
                                }
                            )
                        }
                    }

                    // The contact picker appears for both "selected" and "exclude"; the same id
                    // set means the included contacts in one mode and the excluded contacts in the
                    // other.
                    if (privacyWire != "contacts") {
                        // The max height gives the LazyColumn a bounded height inside the
                        // scrolling parent, because a lazy list cannot be measured with infinite
                        // height in the same scroll direction.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 170.dp)
                                .border(1.dp, TacticalColors.border, TacticalShapes.card),
                            shape = TacticalShapes.card,
                            color = TacticalColors.surfaceInput
                        ) {
                            // The whole contacts list from the caller is shown, with no filtering
                            // or sorting.
                            LazyColumn(modifier = Modifier.padding(5.dp)) {
                                // Keys must be unique across contacts; a repeated id would
                                // break the lazy list.
                                items(contacts, key = { it.id }) { contact ->
                                    val checked = contact.id in selected
                                    // The full row is the click target, so tapping the name or the
                                    // checkbox toggles the contact in the same way.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable(enabled = !publishing && !mediaBusy) {
                                                // Building a new set and assigning it to the state
                                                // is what triggers recomposition; changing a set in
                                                // place would not be seen.
                                                selected = if (checked) {
                                                    selected - contact.id
                                                } else {
                                                    selected + contact.id
                                                }
                                            }
                                            .padding(horizontal = 6.dp, vertical = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // A null onCheckedChange makes the checkbox display-only,
                                        // so it never handles a tap apart from the row.
                                        Checkbox(checked = checked, onCheckedChange = null)
                                        Column {
                                            Text(contact.username, color = TacticalColors.textPrimary)
                                            // The callsign is optional and is shown lowercased
                                            // with an "@" prefix.
                                            ContactIdentity.secondary(contact).takeIf(String::isNotBlank)?.let {
                                                Text(
                                                    "@${it.lowercase()}",
                                                    color = TacticalColors.textSecondary,
                                                    style = MaterialTheme.typography.labelSmall
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Sits outside the scrolling column, so Discard and Publish stay reachable however
                // long the form grows.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(TacticalColors.surfaceElevated)
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    // Only calls close; clearing the draft or the media is left to whatever close
                    // does.
                    TacticalSecondaryButton(
                        "DISCARD",
                        enabled = !publishing && !mediaBusy,
                        modifier = Modifier.weight(1f),
                        onClick = close
                    )
                    // Weights of 1 and 1.45 give Publish about 59% of the row width left after
                    // spacing, for example 1.45 / 2.45 ≈ 0.59.
                    TacticalPrimaryButton(
                        "PUBLISH",
                        loading = publishing,
                        enabled = canPublish,
                        modifier = Modifier.weight(1.45f)
                    ) {
                        // The text is trimmed here, but the counter shows the untrimmed length.
                        // privacyWire is passed as its raw key ("contacts", "selected" or
                        // "exclude"), and selected holds contact ids.
                        publish(body.trim(), privacyWire, selected)
                    }
                }
            }

            // Drawn inside the composer's Surface, so it layers on top of the form while the
            // form's state stays as it is.
            if (trimOpen && media?.kind == "video") {
                // Confirming closes the dialog and then calls trim with start and end in
                // milliseconds, truncated by toLong; for example, 4.5f..9.0f becomes trim(4500,
                // 9000). Cancel or an outside tap closes the dialog without calling trim.
                AlertDialog(
                    onDismissRequest = { trimOpen = false },
                    containerColor = TacticalColors.surfaceElevated,
                    title = {
                        Text("SELECT VIDEO CLIP", color = TacticalColors.textPrimary, fontWeight = FontWeight.ExtraBold)
                    },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The slider spans the whole clip using the same 0.1-second floor as
                            // trimRange, so the value always falls inside valueRange.
                            RangeSlider(
                                value = trimRange,
                                valueRange = 0f..durationSeconds.coerceAtLeast(0.1f),
                                onValueChange = { range ->
                                    val width = range.endInclusive - range.start
                                    trimRange = if (width < 1f) {
                                        // Enforces a clip of at least one second where the
                                        // duration allows it. In a 10 s clip, dragging to 4.0..4.5
                                        // gives 4.0..5.0, while a start of 9.6 is capped at
                                        // 9.6..10.0. The end is always what moves, even when the
                                        // start thumb was dragged.
                                        range.start..minOf(durationSeconds.coerceAtLeast(0.1f), range.start + 1f)
                                    } else {
                                        range
                                    }
                                },
                                colors = SliderDefaults.colors(
                                    thumbColor = TacticalColors.olive,
                                    activeTrackColor = TacticalColors.olive,
                                    inactiveTrackColor = TacticalColors.border
                                )
                            )
                            // The floor only affects this readout; trim receives the raw start and
                            // end.
                            val length = (trimRange.endInclusive - trimRange.start).coerceAtLeast(0.1f)
                            // A range of 4.0..5.0 shows "0:04 -> 0:05 - 0:01", because
                            // tacticalDuration cuts off fractions of a second.
                            Text(
                                "${tacticalDuration((trimRange.start * 1000).toLong())} -> " +
                                    "${tacticalDuration((trimRange.endInclusive * 1000).toLong())} - " +
                                    "${tacticalDuration((length * 1000).toLong())}",
                                color = TacticalColors.textSecondary,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                trimOpen = false
                                trim((trimRange.start * 1000).toLong(), (trimRange.endInclusive * 1000).toLong())
                            }
                        ) {
                            Text("TRIM", color = TacticalColors.olive, fontWeight = FontWeight.ExtraBold)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { trimOpen = false }) {
                            Text("CANCEL", color = TacticalColors.textMuted)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Fills the preview card with a placeholder when there is no media, a decoded photo for kind
 * "photo", or a video summary for any other kind. Over the media it adds a close badge that calls
 * clearMedia and a caption in the bottom-left corner. Tapping the card hands the media to preview
 * unless mediaBusy is true.
 */
@Composable
internal fun TacticalMediaPreview(
    media: PreparedUpdateMedia?,
    mediaBusy: Boolean,
    preview: (PreparedUpdateMedia) -> Unit,
    clearMedia: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 188.dp, max = 270.dp)
            .border(1.dp, TacticalColors.border, TacticalShapes.card),
        shape = TacticalShapes.card,
        color = TacticalColors.backgroundAlt
    ) {
        // The placeholder has no click handler, so preview is reached only once media exists.
        if (media == null) {
            Box(
                modifier = Modifier.fillMaxWidth().height(190.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = Icons.Default.Image,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = TacticalColors.textMuted
                    )
                    Spacer(Modifier.height(7.dp))
                    Text(
                        "PHOTO OR VIDEO PREVIEW",
                        color = TacticalColors.textMuted,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 188.dp, max = 270.dp)
                    .clickable(enabled = !mediaBusy) { preview(media) },
                contentAlignment = Alignment.TopStart
            ) {
                if (media.kind == "photo") {
                    // Decodes the whole file at full resolution on the composition thread, cached
                    // by path and size, so a new file written to the same path with a different
                    // size is decoded again. A file that fails to decode gives null.
                    val bitmap = remember(media.file.absolutePath, media.sizeBytes) {
                        BitmapFactory.decodeFile(media.file.absolutePath)?.asImageBitmap()
                    }
                    // When decoding fails, only the close badge and caption are drawn over the
                    // empty card.
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = "Selected story photo preview",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                } else {
                    // Any kind other than "photo" reaches this branch and is shown as a video.
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = "Preview video",
                            modifier = Modifier.size(48.dp),
                            tint = TacticalColors.oliveBright
                        )
                        Text(
                            "VIDEO READY",
                            color = TacticalColors.textSecondary,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // For example, 125_000 ms and 3_400_000 bytes read "2:05 · 3.4 MB".
                        Text(
                            "${tacticalDuration(media.durationMs)} \u00b7 ${tacticalSize(media.sizeBytes)}",
                            color = TacticalColors.textMuted,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // Declared after the content, so the Box draws it on top; the translucent
                // background keeps the icon readable over a bright photo.
                Surface(
                    modifier = Modifier.align(Alignment.TopEnd).padding(7.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = TacticalColors.background.copy(alpha = 0.82f)
                ) {
                    // Blocked while mediaBusy is true so that media being processed is not removed
                    // halfway through.
                    IconButton(onClick = clearMedia, enabled = !mediaBusy) {
                        Icon(Icons.Default.Close, contentDescription = "Remove media", tint = TacticalColors.textPrimary)
                    }
                }
                // Video captions show the duration, and every other kind shows the file size
                // followed by "PHOTO".
                Text(
                    if (media.kind == "video") {
                        "${tacticalDuration(media.durationMs)} \u00b7 VIDEO"
                    } else {
                        "${tacticalSize(media.sizeBytes)} \u00b7 PHOTO"
                    },
                    modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                    color = TacticalColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Draws a bordered tile with an icon over a label; when disabled, it mutes both colours and the
 * clickable ignores taps.
 */
@Composable
internal fun TacticalUtilityButton(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .widthIn(min = 74.dp)
            .heightIn(min = 58.dp)
            .border(1.dp, TacticalColors.border, TacticalShapes.chip)
            .clickable(enabled = enabled, onClick = onClick),
        shape = TacticalShapes.chip,
        color = TacticalColors.surface
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = if (enabled) TacticalColors.olive else TacticalColors.textMuted
            )
            Text(
                label,
                color = if (enabled) TacticalColors.textSecondary else TacticalColors.textMuted,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Integer division drops fractions and negative input clamps to zero. For example, 125_999 ms
 * gives 125 s and "2:05", and minutes are never folded into hours, so 3_600_000 ms gives "60:00".
 */
private fun tacticalDuration(ms: Long): String {
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%d:%02d".format(minutes, seconds)
}

/**
 * Uses decimal units, 1000 rather than 1024, and the default locale, so the decimal separator can
 * be a comma. For example, 999 gives "999 B", 1_500 rounds to "2 KB", 999_999 gives "1000 KB", and
 * 2_345_678 gives "2.3 MB".
 */
private fun tacticalSize(bytes: Long): String = when {
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1_000_000.0)
    bytes >= 1_000 -> "%.0f KB".format(bytes / 1_000.0)
    else -> "$bytes B"
}
