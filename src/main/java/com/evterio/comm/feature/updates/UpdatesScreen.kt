/*
 * Renders the updates feed: a pull-to-refresh list that splits updates into unread, read and own
 * sections, a dialog that shows one author's updates oldest first, and a composer for writing and
 * publishing a new update with an optional photo or video. All data comes from UpdatesViewModel
 * flows collected as state, and every user action goes back to the model; the screen itself keeps
 * only which dialogs are open. Every launch of another activity is paired with
 * beginExternalActivity before it and completeExternalActivity in its result callback. Picked or
 * captured media is handed to prepareSelectedMedia, and the composer switches to
 * TacticalUpdateComposer when LocalTacticalMode is set.
 */
package com.evterio.comm.feature.updates

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.core.design.LocalTacticalMode
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.profile.ProfileAvatar
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.feature.media.LensCaptureActivity
import com.evterio.comm.feature.media.SecureMediaViewerActivity
import java.text.DateFormat
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Date

/**
 * Collects the model's flows as Compose state, builds the activity-result launchers, and draws the
 * feed plus whichever dialogs are open. The composer and the opened-update dialog come after the
 * PullToRefreshBox so they are drawn over it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdatesScreen(nav: NavController, model: UpdatesViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val updates by model.updates.collectAsState()
    val contacts by model.contacts.collectAsState()
    val loading by model.loading.collectAsState()
    val publishing by model.publishing.collectAsState()
    // mediaBusy drives both the New update button and every media action, which stay disabled
    // while it is true.
    val mediaPreparing by model.mediaBusy.collectAsState()
    val preparedMedia by model.preparedMedia.collectAsState()
    val message by model.message.collectAsState()
    val identity by model.identity.collectAsState()
    // Composer visibility uses plain remember, so unlike the opened update below it is not
    // restored when the activity is recreated.
    var composing by remember { mutableStateOf(false) }
    // Keyed on model.targetUpdateId, so a change of target discards the saved value and opens that
    // id instead. A blank target leaves no dialog open. Otherwise the value survives recreation.
    var openedUpdateId by rememberSaveable(model.targetUpdateId) {
        mutableStateOf(model.targetUpdateId.takeIf { it.isNotBlank() })
    }

    // The viewer's result is ignored; the callback only closes the begin/complete pair opened in
    // openMedia.
    val mediaViewer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        model.completeExternalActivity()
    }
    // OpenDocument hands null to the callback when the picker is cancelled, and the uri is passed
    // on unchanged, so prepareSelectedMedia also receives that null.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        model.completeExternalActivity()
        model.prepareSelectedMedia(uri)
    }
    // The MIME list given at launch offers video/mp4 and any other video type.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        model.completeExternalActivity()
        model.prepareSelectedMedia(uri)
    }
    // completeExternalActivity runs for every outcome, but the returned Intent's data Uri is
    // passed on only when the capture activity reports RESULT_OK, so a cancelled capture prepares
    // nothing.
    val cameraCapture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        model.completeExternalActivity()
        if (result.resultCode == Activity.RESULT_OK) model.prepareSelectedMedia(result.data?.data)
    }
    // A local function, so both the permission callback and requestCamera start the capture
    // activity with the begin call made first.
    fun launchCamera() {
        model.beginExternalActivity()
        cameraCapture.launch(Intent(context, LensCaptureActivity::class.java))
    }
    // A denied permission does nothing, and the composer stays as it was with no message.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            launchCamera()
        }
    }
    // Checks the CAMERA permission at tap time. If it is already granted the camera opens at once;
    // otherwise the system request runs and the camera opens from its callback only when the
    // permission is granted. The permission request itself has no begin/complete pair.
    fun requestCamera() {
        val permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (permitted) {
            launchCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
    // Opens the media in SecureMediaViewerActivity with a read grant on the Uri, so the viewer can
    // read a content Uri it does not own.
    fun openMedia(uri: Uri, mimeType: String) {
        model.beginExternalActivity()
        val intent = Intent(context, SecureMediaViewerActivity::class.java)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        mediaViewer.launch(intent)
    }

    // isRefreshing follows the model's loading flow, so the spinner stays until the model clears
    // it.
    PullToRefreshBox(
        isRefreshing = loading,
        onRefresh = { model.refresh() },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Unseen updates first, then seen ones, then the user's own.
        val sections = remember(updates) {
            // Each section is sorted newest first, but createdAt is compared as text. The order
            // therefore matches time only while all timestamps share one ISO-8601 layout.
            // remember(updates) recomputes the sections only when the list changes.
            val own = updates.filter { it.own }.sortedByDescending { it.createdAt }
            val seen = updates.filter { !it.own && it.seen }.sortedByDescending { it.createdAt }
            val unseen = updates.filter { !it.own && !it.seen }.sortedByDescending { it.createdAt }
            // Empty sections are dropped so no header appears without rows; with only own updates,
            // for example, just My Updates remains.
            listOf("Recent" to unseen, "Seen" to seen, "My Updates" to own).filter { it.second.isNotEmpty() }
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // A fixed key keeps the button as the first item. It stays disabled while media is
            // being prepared.
            item(key = "compose") {
                Button(
                    onClick = { composing = true },
                    enabled = !mediaPreparing,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                ) { Text("New update") }
            }
            // This checks the full list rather than the sections, so the empty state appears only
            // when there are no updates at all.
            if (updates.isEmpty()) {
                item(key = "empty") {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Updates", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // The loading text takes priority over the model's message; when neither
                        // applies, the fallback No updates is shown.
                        Text(
                            if (loading) "Loading…" else message ?: "No updates.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                // Header keys come from the section titles, which are all different, so they never
                // clash.
                sections.forEach { (title, sectionUpdates) ->
                    item(key = "header-$title") {
                        Text(
                            title,
                            modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Keys are update ids. The sections split the list by own and seen, so an id
                    // falls into one section only. LazyColumn rejects repeated keys, so ids must
                    // be unique within updates.
                    items(sectionUpdates, key = { it.id }) { update ->
                        UpdateFeedRow(
                            update = update,
                            displayName = resolvedUpdateName(update, contacts, identity),
                            onOpen = { openedUpdateId = update.id },
                        )
                    }
                }
            }
        }
    }

    if (composing) {
        // Only contacts with a non-blank remoteUserId are offered, since recipient selection works
        // on that id.
        UpdateComposer(
            contacts = contacts.filter { !it.remoteUserId.isNullOrBlank() },
            selfName = ContactIdentity.self(identity),
            publishing = publishing,
            preparingMedia = mediaPreparing,
            preparedMedia = preparedMedia,
            onDismiss = {
                if (!publishing && !mediaPreparing) {
                    // Dismiss is ignored while publishing or preparing media. Otherwise the
                    // model's prepared media is cleared before closing, so it does not carry into
                    // the next draft.
                    model.clearPreparedMedia()
                    composing = false
                }
            },
            onPickImage = {
                model.beginExternalActivity()
                pickImage.launch(arrayOf("image/*"))
            },
            onPickVideo = {
                model.beginExternalActivity()
                pickVideo.launch(arrayOf("video/mp4", "video/*"))
            },
            onOpenCamera = {
                requestCamera()
            },
            onPreviewMedia = {
                openMedia(it.shareUri(context), it.mimeType)
            },
            onCropPhoto = { model.cropPhoto() },
            onTrimVideo = { start, end -> model.trimVideo(start, end) },
            onClearMedia = { model.clearPreparedMedia() },
            onPublish = { text, privacy, selectedUserIds ->
                model.publish(text, privacy, selectedUserIds) { composing = false }
            },
        )
    }

    // The dialog needs the id to be found in the current list. While it is missing nothing is
    // drawn, but the id stays set, so the dialog appears once a refresh brings that update in.
    openedUpdateId?.let { selectedId ->
        val selected = updates.firstOrNull { it.id == selectedId }
        if (selected != null) {
            // Gathers every update by the same author, oldest first, so the opened one is shown
            // among that author's other updates.
            val conversation = updates.filter { it.authorUserId == selected.authorUserId }.sortedBy { it.createdAt }
            // indexOfFirst returns -1 when nothing matches, and the coercion below turns that into
            // a start index of 0.
            val startIndex = conversation.indexOfFirst { it.id == selectedId }
            // The initial index applies only when the state is first created; later recompositions
            // keep the user's scroll position.
            val listState = rememberLazyListState(startIndex.coerceAtLeast(0))

            // Both dismissing the dialog and pressing Done clear openedUpdateId, which removes the
            // dialog.
            AlertDialog(
                onDismissRequest = { openedUpdateId = null },
                confirmButton = { TextButton({ openedUpdateId = null }) { Text("Done") } },
                title = {
                    Column {
                        Text(
                            resolvedUpdateName(selected, contacts, identity),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            "Stories",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                },
                text = {
                    LazyColumn(state = listState) {
                        items(conversation, key = { it.id }) { update ->
                            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                // timeLabel returns an empty string for an unparseable createdAt,
                                // which leaves a blank line.
                                Text(
                                    timeLabel(update.createdAt),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                if (update.body.isNotBlank()) {
                                    Text(update.body, style = MaterialTheme.typography.bodyMedium)
                                }
                                // Any mediaKind other than text counts as media: video gets Play
                                // video, and every other kind gets View photo.
                                if (update.mediaKind != "text") {
                                    // The media is downloaded first; a failed download shows the
                                    // model's message and opens nothing. The button is disabled
                                    // while media is being prepared.
                                    TextButton(
                                        onClick = {
                                            model.downloadForViewing(update) { uri, mimeType -> openMedia(uri, mimeType) }
                                        },
                                        enabled = !mediaPreparing,
                                    ) { Text(if (update.mediaKind == "video") "Play video" else "View photo") }
                                }
                            }
                        }
                    }
                },
            )
        }
    }
}

/**
 * Draws one feed entry: the avatar, name and time, a chip for photo or video, up to four lines of
 * body and a badge, with a tinted, padded background for unread entries. Both the whole column and
 * the chip call onOpen.
 */
@Composable
internal fun UpdateFeedRow(
    update: ContactUpdate,
    displayName: String,
    onOpen: () -> Unit,
) {
    // Own updates never count as unread, whatever their seen flag says.
    val unread = !update.own && !update.seen
    val background = if (unread) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.16f)
    } else {
        MaterialTheme.colorScheme.surface
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp, vertical = 9.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Own updates pass a null id, so the avatar receives only the display name.
            ProfileAvatar(
                if (update.own) null else update.authorUserId,
                displayName,
                Modifier.size(40.dp),
            )
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                color = background,
            ) {
                // Padding applies only to unread rows, which insets their text inside the tinted
                // surface; read rows keep their text flush.
                Column(
                    modifier = Modifier.padding(
                        horizontal = if (unread) 8.dp else 0.dp,
                        vertical = if (unread) 6.dp else 0.dp,
                    ),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            displayName,
                            modifier = Modifier.weight(1f),
                            fontWeight = if (unread) FontWeight.Bold else FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            timeLabel(update.createdAt),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Uses the same rule as the detail dialog: anything that is not text is media,
                    // and anything that is not video is a photo.
                    if (update.mediaKind != "text") {
                        Spacer(Modifier.height(4.dp))
                        AssistChip(
                            onClick = onOpen,
                            label = { Text(if (update.mediaKind == "video") "Video update" else "Photo update") },
                            leadingIcon = { Text(if (update.mediaKind == "video") "▶" else "◼") },
                        )
                    }
                    if (update.body.isNotBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(
                            update.body,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Own updates show YOUR STORY in the muted color, and unread ones show NEW in
                    // the primary color. Read updates from others get no badge.
                    if (unread || update.own) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            if (update.own) "YOUR STORY" else "NEW",
                            color = if (unread) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
        // The 52 dp start inset equals the 2 dp row padding plus the 40 dp avatar plus the 10 dp
        // spacing, so the divider lines up with the text column.
        HorizontalDivider(
            modifier = Modifier.padding(start = 52.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
        )
    }
}

/**
 * Collects the draft (text, audience and recipients), offers the media actions through callbacks,
 * and enables Share only when the draft can be published. Draft state uses remember, so it lives
 * only while the composer is shown, and reopening starts empty.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UpdateComposer(
    contacts: List<InRangeContact>,
    selfName: String,
    publishing: Boolean,
    preparingMedia: Boolean,
    preparedMedia: PreparedUpdateMedia?,
    onDismiss: () -> Unit,
    onPickImage: () -> Unit,
    onPickVideo: () -> Unit,
    onOpenCamera: () -> Unit,
    onPreviewMedia: (PreparedUpdateMedia) -> Unit,
    onCropPhoto: () -> Unit,
    onTrimVideo: (Long, Long) -> Unit,
    onClearMedia: () -> Unit,
    onPublish: (String, String, Set<String>) -> Unit,
) {
    // In tactical mode the whole dialog is replaced by TacticalUpdateComposer with the same
    // arguments. The early return means none of the state below is created.
    if (LocalTacticalMode.current) {
        TacticalUpdateComposer(
            contacts,
            selfName,
            publishing,
            preparingMedia,
            preparedMedia,
            onDismiss,
            onPickImage,
            onPickVideo,
            onOpenCamera,
            onPreviewMedia,
            onCropPhoto,
            onTrimVideo,
            onClearMedia,
            onPublish,
        )
        return
    }
    var body by remember { mutableStateOf("") }
    var privacy by remember { mutableStateOf(UpdatePrivacy.Contacts) }
    // Holds contact ids, the ids that onPublish passes on; publish maps them to remoteUserIds.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    // Converts the duration to seconds as a float for the slider; for example, 12,500 ms gives
    // 12.5, and no media gives 0.
    val durationSeconds = ((preparedMedia?.durationMs ?: 0L) / 1000f)
    // Keyed on the media file path and duration, so new media or a changed duration resets the
    // range to the whole clip. The end is at least 0.1 so the range is never empty; a duration of
    // 0 gives 0f..0.1f.
    var trimRange by remember(preparedMedia?.file?.absolutePath, durationSeconds) {
        mutableStateOf(0f..durationSeconds.coerceAtLeast(0.1f))
    }
    // Share needs a message or media, no work in progress, and, when the audience is Selected, at
    // least one recipient. It sends privacy.wire rather than the enum. The selected set is passed
    // whatever the audience, so it may be non-empty under Contacts.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = (body.isNotBlank() || preparedMedia != null) &&
                    !publishing &&
                    !preparingMedia &&
                    (privacy != UpdatePrivacy.Selected || selected.isNotEmpty()),
                onClick = { onPublish(body, privacy.wire, selected) },
            ) { Text("Share") }
        },
        dismissButton = { TextButton(enabled = !publishing && !preparingMedia, onClick = onDismiss) { Text("Cancel") } },
        title = { Text("New update") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Posting as $selfName",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The whole row is selectable, so tapping the text picks the option just as the
                // radio button does.
                Row(
                    Modifier.fillMaxWidth().selectable(privacy == UpdatePrivacy.Contacts, onClick = { privacy = UpdatePrivacy.Contacts }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(privacy == UpdatePrivacy.Contacts, { privacy = UpdatePrivacy.Contacts })
                    Column {
                        Text("Contacts", fontWeight = FontWeight.Bold)
                        Text("Any contact using this trusted mesh can see this update.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Choosing Selected while nothing is chosen preselects every contact with a
                // remoteUserId. An existing selection is kept, including after switching to
                // Contacts and back.
                val selectRecipients = {
                    privacy = UpdatePrivacy.Selected
                    if (selected.isEmpty()) selected = contacts.filter { it.remoteUserId != null }.map { it.id }.toSet()
                }
                Row(
                    Modifier.fillMaxWidth().selectable(privacy == UpdatePrivacy.Selected, onClick = selectRecipients),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(privacy == UpdatePrivacy.Selected, selectRecipients)
                    Column {
                        Text("Selected contacts", fontWeight = FontWeight.Bold)
                        Text("Choose exactly who receives this update.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The recipient list is shown only for the Selected audience.
                if (privacy == UpdatePrivacy.Selected) {
                    Text(
                        "Select recipients",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // Contacts without a remoteUserId are skipped; return@forEach ends only this
                    // iteration.
                    contacts.forEach { contact ->
                        val id = contact.remoteUserId ?: return@forEach
                        // isSelected is captured at composition. The click toggles from that
                        // value, and the change recomposes the row.
                        val isSelected = selected.contains(contact.id)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    selected = if (isSelected) selected - contact.id else selected + contact.id
                                }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // onCheckedChange is null, so the checkbox only displays the state and
                            // the row click does the toggling.
                            Checkbox(checked = isSelected, onCheckedChange = null)
                            ProfileAvatar(
                                id,
                                contact.displayName,
                                Modifier.size(32.dp),
                            )
                            Text(
                                contact.displayName,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Shown only when the contacts passed in are empty, which means the caller
                    // found no contact with a non-blank remoteUserId.
                    if (contacts.isEmpty()) {
                        Text(
                            "No named contacts have been paired yet.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                HorizontalDivider()
                OutlinedTextField(body, { body = it }, label = { Text("Message") }, minLines = 2, modifier = Modifier.fillMaxWidth())
                Text("The selected photo or video plays once and uses timer-based expiry; receivers cannot keep it.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    // Media buttons are disabled while publishing or preparing, so no new media
                    // action starts while one is running.
                    Button({ onPickImage() }, enabled = !publishing && !preparingMedia) { Text("Photo") }
                    Button({ onPickVideo() }, enabled = !publishing && !preparingMedia) { Text("Video") }
                    Button(onOpenCamera, enabled = !publishing && !preparingMedia) { Text("Camera") }
                }
                if (preparingMedia) Text("Preparing secure copy…", color = MaterialTheme.colorScheme.primary)
                preparedMedia?.let {
                    // Duration is added only for videos with a positive duration. For example, a
                    // video/mp4 file of 2,400,000 bytes lasting 75,000 ms reads video/mp4 · 2.4 MB
                    // · 1:15.
                    Text("Selected: ${it.mimeType} · ${formatSize(it.sizeBytes)}${if (it.kind == "video" && it.durationMs > 0) " · ${formatDuration(it.durationMs)}" else ""}", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        Button({ onPreviewMedia(it) }, enabled = !publishing && !preparingMedia) { Text("Preview") }
                        // Crop is offered only for images.
                        if (it.kind == "photo") Button(onCropPhoto, enabled = !publishing && !preparingMedia) { Text("Crop") }
                        Button(onClearMedia, enabled = !publishing && !preparingMedia) { Text("Remove") }
                    }
                    // Trim controls need a positive duration, so the 0.1 floor above never reaches
                    // the slider.
                    if (it.kind == "video" && it.durationMs > 0) {
                        Text("Trim to ${formatDuration((trimRange.start * 1000).toLong())}–${formatDuration((trimRange.endInclusive * 1000).toLong())}")
                        // The slider's range follows durationSeconds, and trimRange is reset by
                        // the same keys, so both describe the same clip.
                        RangeSlider(
                            value = trimRange,
                            onValueChange = { selectedRange -> trimRange = selectedRange },
                            valueRange = 0f..durationSeconds,
                            enabled = !publishing && !preparingMedia,
                        )
                        // Seconds become milliseconds by truncation; for example, a start of
                        // 3.2567 gives 3256 ms.
                        OutlinedButton(
                            { onTrimVideo((trimRange.start * 1000).toLong(), (trimRange.endInclusive * 1000).toLong()) },
                            enabled = !publishing && !preparingMedia,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Apply trim") }
                    }
                }
                // Shown while the model is publishing, during which Share, Cancel and the media
                // buttons are disabled.
                if (publishing) Text("Preparing encrypted update…", color = MaterialTheme.colorScheme.primary)
            }
        },
    )
}

/**
 * Parses an ISO-8601 instant and formats it as a short date and time in the device's locale and
 * time zone. Text that Instant.parse rejects gives an empty string.
 */
internal fun timeLabel(value: String): String = try {
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date.from(Instant.parse(value)))
} catch (_: DateTimeParseException) {
    ""
}

/**
 * Uses the self name when the update is flagged own or its author matches the current identity's
 * remoteUserId, so the user's updates read as theirs even without the flag. Otherwise the first
 * contact with that remoteUserId supplies the primary name, and an unknown author reads Unnamed
 * contact.
 */
internal fun resolvedUpdateName(
    update: ContactUpdate,
    contacts: List<InRangeContact>,
    currentIdentity: LocalIdentity?,
): String = if (update.own || update.authorUserId == currentIdentity?.remoteUserId) {
    ContactIdentity.self(currentIdentity)
} else {
    contacts.firstOrNull { it.remoteUserId == update.authorUserId }
        ?.let { ContactIdentity.primary(it) }
        ?: "Unnamed contact"
}

/**
 * Formats milliseconds as minutes:seconds, dropping leftover milliseconds and clamping negatives
 * to 0:00. For example, 75,999 ms is 75 s and shows as 1:15. Minutes never roll over into hours.
 */
internal fun formatDuration(milliseconds: Long): String {
    val total = (milliseconds / 1000L).coerceAtLeast(0L)
    val minutes = total / 60L
    val seconds = total % 60L
    return "%d:%02d".format(minutes, seconds)
}

/**
 * Uses decimal units, with 1 KB = 1,000 bytes: 1,500,000 gives 1.5 MB and 999 gives 999 B.
 * Rounding shows 999,999 bytes as 1000 KB, and the decimal separator follows the default locale.
 */
internal fun formatSize(bytes: Long): String = when {
    bytes >= 1_000_000L -> "%.1f MB".format(bytes / 1_000_000.0)
    bytes >= 1_000L -> "%.0f KB".format(bytes / 1_000.0)
    else -> "$bytes B"
}
