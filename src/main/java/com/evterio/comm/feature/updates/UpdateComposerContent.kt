/*
 * Renders the story composer screen: a fixed header with a close button, a scrolling list of
 * editing sections, and a fixed footer with Cancel and Post. The caller owns every MutableState
 * holder (trim flag, trim range, body text, visibility wire value, selected contact ids) and all
 * the action callbacks. The private section composables read and write those holders directly, so
 * a change in one section recomposes the others; for example, choosing a visibility chip can hide
 * or show the recipient list. Most controls are disabled or ignore input while publishing or
 * mediaBusy is true. Post hands the current body, visibility value and selected ids to publish.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evterio.comm.core.design.TacticalColors
import com.evterio.comm.core.design.TacticalFilterChip
import com.evterio.comm.core.design.TacticalShapes
import com.evterio.comm.domain.model.InRangeContact

/**
 * Holds no state of its own; every editable value lives in a holder passed in. Each holder must
 * therefore outlive recomposition on the caller's side, or edits would reset.
 */
@Composable
internal fun TacticalUpdateComposerContent(
  media: PreparedUpdateMedia?,
  mediaBusy: Boolean,
  preview: (PreparedUpdateMedia) -> Unit,
  clearMedia: () -> Unit,
  publishing: Boolean,
  choosePhoto: () -> Unit,
  chooseVideo: () -> Unit,
  camera: () -> Unit,
  crop: () -> Unit,
  durationSeconds: Float,
  trimRangeState: MutableState<ClosedFloatingPointRange<Float>>,
  trim: (Long, Long) -> Unit,
  privacyOptions: List<Pair<String, String>>,
  contacts: List<InRangeContact>,
  close: () -> Unit,
  selfName: String,
  trimOpenState: MutableState<Boolean>,
  bodyState: MutableState<String>,
  privacyWireState: MutableState<String>,
  selectedState: MutableState<Set<String>>,
  publish: (String, String, Set<String>) -> Unit,
  canPublish: Boolean
) {
  // Reading through delegates subscribes this composable to the holders. trimOpen and privacyWire
  // decide which list items exist, and the publish lambda reads body, privacyWire and selected
  // through the same delegates.
  val trimOpen by trimOpenState
  val body by bodyState
  val privacyWire by privacyWireState
  val selected by selectedState

  Column(modifier = Modifier.fillMaxSize()) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Column(modifier = Modifier.weight(1f)) {
        Text(
          text = "Stories",
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.titleLarge
        )
        Text(
          text = "POSTING AS $selfName",
          color = TacticalColors.textMuted,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = MaterialTheme.typography.labelSmall
        )
      }
      // Uses the same enable rule as the Cancel button, so the composer cannot be dismissed during
      // a publish or a media operation.
      IconButton(
        onClick = close,
        modifier = Modifier.size(48.dp),
        enabled = !publishing && !mediaBusy
      ) {
        Icon(
          imageVector = Icons.Rounded.Close,
          contentDescription = "Close"
        )
      }
    }

    Row(
      modifier = Modifier.padding(horizontal = 12.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      Surface(
        shape = TacticalShapes.chip,
        color = TacticalColors.surfaceSelected,
        border = BorderStroke(1.dp, TacticalColors.oliveDark)
      ) {
        Text(
          text = "STORY",
          modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
          color = TacticalColors.textPrimary,
          style = MaterialTheme.typography.labelSmall
        )
      }
    }

    Spacer(Modifier.height(8.dp))
    HorizontalDivider(thickness = 1.dp, color = TacticalColors.divider)

    // weight(1f) gives the list whatever height the header and footer leave. This keeps the footer
    // buttons on screen however long the contact list grows.
    LazyColumn(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth(),
      contentPadding = PaddingValues(12.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      item {
        MediaPreviewItem(
          media = media,
          mediaBusy = mediaBusy,
          preview = preview,
          clearMedia = clearMedia
        )
      }
      item {
        MediaControlsItem(
          publishing = publishing,
          mediaBusy = mediaBusy,
          choosePhoto = choosePhoto,
          chooseVideo = chooseVideo,
          camera = camera,
          media = media,
          crop = crop,
          durationSeconds = durationSeconds,
          trimOpenState = trimOpenState
        )
      }
      // All three conditions must hold. A video whose duration is still 0f, or a photo left with
      // trimOpen true, shows no panel. The Trim button sets trimOpen, and saving a trim clears it.
      if (media?.kind == "video" && durationSeconds > 0f && trimOpen) {
        item {
          TrimItem(
            durationSeconds = durationSeconds,
            mediaBusy = mediaBusy,
            trimRangeState = trimRangeState,
            trim = trim,
            trimOpenState = trimOpenState
          )
        }
      }
      item {
        BodyItem(
          bodyState = bodyState,
          media = media
        )
      }
      item {
        PrivacyItem(
          options = privacyOptions,
          publishing = publishing,
          mediaBusy = mediaBusy,
          privacyWireState = privacyWireState
        )
      }
      // The recipient picker is listed for every visibility except "contacts".
      if (privacyWire != "contacts") {
        item {
          ContactsHeaderItem(privacyWireState = privacyWireState)
        }
        // Rows are keyed by contact id, so each id must be unique within contacts. LazyColumn
        // rejects duplicate keys.
        items(contacts, key = { it.id }) { contact ->
          ContactRowItem(
            contact = contact,
            publishing = publishing,
            mediaBusy = mediaBusy,
            selectedState = selectedState
          )
        }
      }
    }

    // Separates the scrolling list from the footer, which stays outside the LazyColumn and is
    // always visible.
    HorizontalDivider(thickness = 1.dp, color = TacticalColors.divider)

    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(10.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      // The 0.8f and 1.2f weights split the width left after the 8dp gap in a 2:3 ratio, giving
      // Post the larger share.
      OutlinedButton(
        onClick = close,
        modifier = Modifier
          .weight(0.8f)
          .heightIn(min = 48.dp),
        enabled = !publishing && !mediaBusy,
        shape = TacticalShapes.card,
        border = BorderStroke(1.dp, TacticalColors.border)
      ) {
        Text(text = "Cancel", maxLines = 1)
      }
      // Enablement comes only from canPublish; publishing and mediaBusy are not checked here as
      // they are for Cancel. The lambda reads the delegated states when clicked, so it passes the
      // values current at that moment.
      Button(
        onClick = { publish(body, privacyWire, selected) },
        modifier = Modifier
          .weight(1.2f)
          .heightIn(min = 48.dp),
        enabled = canPublish,
        shape = TacticalShapes.card,
        colors = ButtonDefaults.buttonColors(
          containerColor = TacticalColors.oliveDark,
          contentColor = TacticalColors.textPrimary,
          disabledContainerColor = TacticalColors.surfaceSelected,
          disabledContentColor = TacticalColors.textMuted
        )
      ) {
        // The label switches to "Posting" while publishing is true; the icon stays the same.
        PublishButtonLabel(publishing = publishing)
      }
    }
  }
}

/**
 * Thin wrapper that gives the list a named item around TacticalMediaPreview, forwarding all
 * arguments unchanged.
 */
@Composable
private fun MediaPreviewItem(
  media: PreparedUpdateMedia?,
  mediaBusy: Boolean,
  preview: (PreparedUpdateMedia) -> Unit,
  clearMedia: () -> Unit
) {
  TacticalMediaPreview(
    media = media,
    mediaBusy = mediaBusy,
    preview = preview,
    clearMedia = clearMedia
  )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MediaControlsItem(
  publishing: Boolean,
  mediaBusy: Boolean,
  choosePhoto: () -> Unit,
  chooseVideo: () -> Unit,
  camera: () -> Unit,
  media: PreparedUpdateMedia?,
  crop: () -> Unit,
  durationSeconds: Float,
  trimOpenState: MutableState<Boolean>
) {
  // Writes go straight into the caller's trimOpenState. The parent reads that state to decide
  // whether TrimItem is in the list.
  var trimOpen by trimOpenState
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    // FlowRow wraps the five buttons onto extra lines on narrow screens instead of clipping them.
    // The 8dp vertical spacing applies between wrapped lines.
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      TacticalUtilityButton(
        label = "Photo",
        icon = Icons.Rounded.PhotoLibrary,
        enabled = !publishing && !mediaBusy,
        onClick = choosePhoto
      )
      TacticalUtilityButton(
        label = "Video",
        icon = Icons.Rounded.VideoLibrary,
        enabled = !publishing && !mediaBusy,
        onClick = chooseVideo
      )
      // Built inline instead of with TacticalUtilityButton. It sets its own 16dp icon, 4dp gap,
      // 11sp text and 8dp horizontal padding.
      OutlinedButton(
        onClick = camera,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !publishing && !mediaBusy,
        shape = TacticalShapes.card,
        border = BorderStroke(1.dp, TacticalColors.border),
        colors = ButtonDefaults.outlinedButtonColors(
          contentColor = TacticalColors.textPrimary,
          disabledContentColor = TacticalColors.textMuted
        ),
        contentPadding = PaddingValues(horizontal = 8.dp)
      ) {
        Icon(
          imageVector = Icons.Rounded.PhotoCamera,
          contentDescription = null,
          modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text("Camera", fontSize = 11.sp, maxLines = 1)
      }
      // Enabled only when the attached media kind is "photo". With no media, media?.kind is null,
      // so the button stays disabled.
      TacticalUtilityButton(
        label = "Crop",
        icon = Icons.Rounded.Crop,
        enabled = media?.kind == "photo" && !publishing && !mediaBusy,
        onClick = crop
      )
      // Each click flips the flag, so the same button both opens and closes the trim panel. It
      // needs the same video-and-positive-duration conditions the parent uses to show the panel.
      TacticalUtilityButton(
        label = "Trim",
        icon = Icons.Rounded.ContentCut,
        enabled = media?.kind == "video" && durationSeconds > 0f && !publishing && !mediaBusy,
        onClick = { trimOpen = !trimOpen }
      )
    }

    // The hint shows only while nothing is attached. Once media is set, the preview item above
    // takes its place visually.
    if (media == null) {
      Text(
        text = "Add photo or video. Media joins Stories & Updates.",
        color = TacticalColors.textMuted,
        style = MaterialTheme.typography.labelSmall
      )
    }
  }
}

/**
 * Edits a start/end range in seconds over the clip length, and converts it to milliseconds only
 * when saving.
 */
@Composable
private fun TrimItem(
  durationSeconds: Float,
  mediaBusy: Boolean,
  trimRangeState: MutableState<ClosedFloatingPointRange<Float>>,
  trim: (Long, Long) -> Unit,
  trimOpenState: MutableState<Boolean>
) {
  // The range lives in the caller's holder, so slider positions survive the panel being closed and
  // reopened.
  var trimRange by trimRangeState
  var trimOpen by trimOpenState
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = TacticalShapes.card,
    color = TacticalColors.surface,
    border = BorderStroke(1.dp, TacticalColors.border)
  ) {
    Column(
      modifier = Modifier.padding(10.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = "TRIM",
          style = MaterialTheme.typography.labelSmall,
          color = TacticalColors.textMuted,
          modifier = Modifier.weight(1f)
        )
        // Shows both ends with one decimal place. For example, a range of 2.0f..7.5f reads "2.0s -
        // 7.5s". String.format uses the default locale, so the decimal separator can differ by
        // device.
        Text(
          text = "${"%.1f".format(trimRange.start)}s - ${"%.1f".format(trimRange.endInclusive)}s",
          style = MaterialTheme.typography.labelSmall,
          color = TacticalColors.textSecondary
        )
      }
      // Every drag writes a new range into the caller's state. The slider's bounds run from 0 to
      // the clip duration in seconds.
      RangeSlider(
        value = trimRange,
        onValueChange = { trimRange = it },
        enabled = !mediaBusy,
        valueRange = 0f..durationSeconds
      )
      // Closes the panel before calling trim. Seconds become milliseconds by multiplying by 1000
      // and truncating: 2.0f..7.5f gives trim(2000, 7500), and 1.2345f seconds gives 1234 ms.
      TacticalUtilityButton(
        label = "Save trimmed video",
        icon = Icons.Rounded.ContentCut,
        enabled = !mediaBusy,
        onClick = {
          trimOpen = false
          trim((trimRange.start * 1000f).toLong(), (trimRange.endInclusive * 1000f).toLong())
        }
      )
    }
  }
}

@Composable
private fun BodyItem(
  bodyState: MutableState<String>,
  media: PreparedUpdateMedia?
) {
  // The text field writes every keystroke into the caller's bodyState, which the Post button later
  // reads.
  var body by bodyState
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = TacticalShapes.card,
    color = TacticalColors.surface,
    border = BorderStroke(1.dp, TacticalColors.border)
  ) {
    Column(
      modifier = Modifier.padding(12.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      Text(
        text = "MESSAGE",
        style = MaterialTheme.typography.labelSmall,
        color = TacticalColors.textMuted
      )
      // maxLines only limits how many lines are visible before the field scrolls. It puts no limit
      // on text length.
      OutlinedTextField(
        value = body,
        onValueChange = { body = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Update, announcement, or media note") },
        maxLines = 3
      )
      Row(modifier = Modifier.fillMaxWidth()) {
        Text(
          text = "New posts land checking until verified.",
          color = TacticalColors.textMuted,
          style = MaterialTheme.typography.labelSmall,
          modifier = Modifier.weight(1f)
        )
        // Counts String.length, which counts UTF-16 units, so a character outside the Basic
        // Multilingual Plane, such as many emoji, adds 2.
        Text(
          text = body.length.toString(),
          color = TacticalColors.textMuted,
          style = MaterialTheme.typography.labelSmall
        )
      }
      // With no click handler, this chip is a status label only and reflects whether media is
      // attached.
      Surface(
        shape = TacticalShapes.chip,
        color = TacticalColors.surface,
        border = BorderStroke(1.dp, TacticalColors.border)
      ) {
        Text(
          text = if (media != null) "MEDIA attached" else "MEDIA optional",
          modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
          color = TacticalColors.textMuted,
          style = MaterialTheme.typography.labelSmall
        )
      }
    }
  }
}

/**
 * Each option pair holds the wire value stored in state as first and the chip label as second. A
 * chip shows as selected when its wire value equals the current state.
 */
@Composable
private fun PrivacyItem(
  options: List<Pair<String, String>>,
  publishing: Boolean,
  mediaBusy: Boolean,
  privacyWireState: MutableState<String>
) {
  var privacyWire by privacyWireState
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = TacticalShapes.card,
    color = TacticalColors.surfaceElevated,
    border = BorderStroke(1.dp, TacticalColors.border)
  ) {
    Column(
      modifier = Modifier.padding(10.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Text(
        text = "VISIBILITY",
        style = MaterialTheme.typography.labelSmall,
        color = TacticalColors.textSecondary
      )
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
          Box(modifier = Modifier.weight(1f)) {
            // The chip has no enabled state, so its click is ignored while publishing or while
            // media is busy.
            TacticalFilterChip(
              selected = option.first == privacyWire,
              label = option.second,
              onClick = { if (!publishing && !mediaBusy) privacyWire = option.first }
            )
          }
        }
      }
    }
  }
}

/**
 * Heads the recipient list and echoes the current visibility wire value in upper case beside the
 * title.
 */
@Composable
private fun ContactsHeaderItem(privacyWireState: MutableState<String>) {
  val privacyWire by privacyWireState
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 8.dp)
  ) {
    HorizontalDivider(
      color = TacticalColors.divider,
      thickness = 1.dp
    )
    Row(modifier = Modifier.fillMaxWidth()) {
      Text(
        text = "SELECT RECIPIENTS",
        style = MaterialTheme.typography.labelSmall,
        color = TacticalColors.textSecondary,
        modifier = Modifier.weight(1f)
      )
      Text(
        text = privacyWire.uppercase(),
        color = TacticalColors.textMuted,
        style = MaterialTheme.typography.labelSmall
      )
    }
  }
}

/**
 * The whole row is the click target. The checkbox has a null onCheckedChange, so it only shows the
 * state and leaves the click to the row.
 */
@Composable
private fun ContactRowItem(
  contact: InRangeContact,
  publishing: Boolean,
  mediaBusy: Boolean,
  selectedState: MutableState<Set<String>>
) {
  var selected by selectedState
  // Membership is checked by contact id, so two contacts with the same id would show and toggle
  // together.
  val checked = contact.id in selected
  val enabled = !publishing && !mediaBusy
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 48.dp)
      .clickable(enabled = enabled) {
        // Assigns a new set instead of changing the old one, so the holder receives a different
        // value and rows recompose. For example, with {"a"} selected, tapping "b" stores
        // {"a","b"}, and tapping "a" then stores {"b"}.
        selected = if (checked) selected - contact.id else selected + contact.id
      },
    verticalAlignment = Alignment.CenterVertically
  ) {
    Checkbox(
      checked = checked,
      onCheckedChange = null,
      enabled = enabled
    )
    Text(
      text = contact.displayName,
      color = TacticalColors.textPrimary,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }
}

/**
 * Swaps only the text between the idle and posting states, so the button layout stays the same
 * during a publish.
 */
@Composable
private fun PublishButtonLabel(publishing: Boolean) {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.Send,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Text(text = if (publishing) "Posting" else "Post update")
  }
}
