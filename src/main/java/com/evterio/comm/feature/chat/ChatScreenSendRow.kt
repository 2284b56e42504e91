/*
 * Draws the chat composer row and turns a tap on Send into one of three send paths: a photo batch,
 * a single attachment, or plain text that may go through outgoing translation first. Every piece
 * of composer state comes in as hoisted State or MutableState, so this composable reads and resets
 * the caller's values directly. A Send button appears only when something can be sent; otherwise
 * the voice control takes its place. The photo-limit check runs before the path is chosen. The
 * attachment and text paths read burn, reply and caption values into locals before clearing the
 * composer, so the send uses the values from the moment of the tap.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evterio.comm.R
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.Message
import com.evterio.comm.feature.chat.voice.VoiceMessageComposerControl
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel

/**
 * Bottom send row: attachment, burn toggle, the multiline composer, the voice
 * control or Send button. Owns all sending logic (text / single attachment /
 * photo batch, outgoing translation).
 */
@Composable
internal fun ChatScreenSendRow(
    channel: Channel?,
    attachmentSheet: MutableState<Boolean>,
    burnOnLeave: MutableState<Boolean>,
    composerFocusRequester: FocusRequester,
    composerFocused: MutableState<Boolean>,
    text: MutableState<String>,
    selectedAttachment: MutableState<PendingAttachmentUi?>,
    selectedPhotos: MutableState<List<PendingAttachmentUi>>,
    attachmentError: MutableState<String?>,
    pendingPhotoBatch: MutableState<PendingPhotoBatchSubmissionUi?>,
    replyTo: MutableState<Message?>,
    timer: MutableState<DestructTimer>,
    attachmentViewOnce: MutableState<Boolean>,
    pendingAttachmentSubmission: MutableState<PendingAttachmentSubmissionUi?>,
    pendingSendText: MutableState<String?>,
    sendNotice: MutableState<Pair<String, Boolean>?>,
    photoLimit: Int,
    attachmentSend: State<AttachmentSendState>,
    sendState: State<ChatSendState>,
    vm: ChatViewModel,
    context: Context,
    translationVm: ChatTranslationViewModel,
    translationState: State<ChatTranslationState>,
    voiceVm: VoiceMessageViewModel,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only sets the attachmentSheet flag to true; while channel is null the button stays
        // disabled.
        IconButton(
            onClick = { attachmentSheet.value = true },
            modifier = Modifier.size(42.dp),
            enabled = channel != null,
        ) {
            Icon(painter = painterResource(R.drawable.ic_ds_paperclip), contentDescription = "Attach")
        }
        // The toggle's value is read when Send is tapped. The batch and single-attachment paths
        // turn it into DestructTimer.OnRead, while the text path passes it as a separate
        // burnOnLeave flag. The attachment and text paths set it back to false after reading it.
        IconToggleButton(
            checked = burnOnLeave.value,
            onCheckedChange = { burnOnLeave.value = it },
            modifier = Modifier
                .size(42.dp)
                .semantics {
                    // Describes the toggle as a whole, while the inner Icon descriptions describe
                    // the glyph; both follow burnOnLeave.value.
                    contentDescription = if (burnOnLeave.value) {
                        "Burn next message enabled"
                    } else {
                        "Burn next message"
                    }
                },
            enabled = channel != null,
        ) {
            // The same flame glyph is used in both states; only the enabled state gets the
            // onPrimaryContainer tint, and the disabled state uses the default tint.
            if (burnOnLeave.value) {
                Icon(
                    painter = painterResource(R.drawable.ic_ds_flame),
                    contentDescription = "Burn on leave enabled",
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            } else {
                Icon(
                    painter = painterResource(R.drawable.ic_ds_flame),
                    contentDescription = "Burn on leave disabled",
                )
            }
        }
        // Each keystroke writes the text and reports whether it is non-blank, so whitespace-only
        // input such as "   " is reported as hasText = false. The field is disabled while an
        // attachment is in the Preparing state, and it grows from 1 to 5 lines within 48 to 128
        // dp.
        OutlinedTextField(
            value = text.value,
            onValueChange = { value ->
                text.value = value
                vm.onComposerChanged(hasText = value.isNotBlank())
            },
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp, max = 128.dp)
                .focusRequester(composerFocusRequester)
                .onFocusChanged { composerFocused.value = it.isFocused },
            placeholder = {
                val description = selectedAttachment.value?.displayName
                    ?: selectedPhotos.value.takeIf { it.isNotEmpty() }?.let { Formatting.photoBatchLabel(it.size) }
                    ?: "Send secure message"
                Text(description, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            enabled = attachmentSend.value !is AttachmentSendState.Preparing,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            maxLines = 5,
            minLines = 1,
            shape = RoundedCornerShape(22.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent,
                errorBorderColor = Color.Transparent,
            ),
        )
        // Whitespace-only text with nothing selected counts as empty, so in that case the voice
        // control is shown instead of Send.
        val canSend = selectedAttachment.value != null ||
            selectedPhotos.value.isNotEmpty() ||
            text.value.isNotBlank()
        if (!canSend) {
            // Empty composer and nothing selected: show the voice message control.
            Box(
                modifier = Modifier.size(48.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The voice control receives the current timer and reply id; the burn toggle is
                // not passed to it.
                VoiceMessageComposerControl(
                    vm = voiceVm,
                    timer = timer.value,
                    replyToId = replyTo.value?.id,
                )
            }
        } else {
            // Disabled while a text send is in the Sending state or an attachment is Preparing.
            // This keeps taps from starting a second send while one of those states is active.
            IconButton(
                onClick = {
                    // A selection larger than the active limit is not trimmed:
                    // ask the user to remove only the excess and keep the
                    // complete selection until they do.
                    if (selectedPhotos.value.size > photoLimit) {
                        // For example, with photoLimit 10 and 12 photos selected, only this error
                        // is set and nothing is sent; the selection, text and reply all stay as
                        // they are.
                        attachmentError.value =
                            "Current photo limit is $photoLimit. Remove excess photos; your selection has been kept."
                        return@IconButton
                    }
                    val att = selectedAttachment.value
                    val replyId = replyTo.value?.id
                    when {
                        // Multi-photo selection: send as one batch.
                        selectedPhotos.value.isNotEmpty() && selectedPhotos.value.size <= photoLimit -> {
                            // Stores a copy of the selection, the caption and the reply id in
                            // pendingPhotoBatch before sending. This path leaves the text,
                            // selection, reply and burn toggle as they are and clears only the
                            // error and the notice.
                            val batch = PendingPhotoBatchSubmissionUi(
                                photos = selectedPhotos.value.toList(),
                                caption = text.value,
                                replyToId = replyId,
                            )
                            pendingPhotoBatch.value = batch
                            attachmentError.value = null
                            sendNotice.value = null
                            // Each PendingAttachmentUi is mapped field for field to a
                            // PhotoBatchItem. The timer becomes OnRead when burn is on, otherwise
                            // the chosen timer is used, and viewOnce comes from the shared
                            // attachment toggle.
                            vm.sendPhotoBatch(
                                batch.photos.map { photo ->
                                    PhotoBatchItem(
                                        localUri = photo.uri,
                                        displayName = photo.displayName,
                                        mimeType = photo.mimeType,
                                        sizeBytes = photo.sizeBytes,
                                    )
                                },
                                caption = batch.caption,
                                timer = if (burnOnLeave.value) DestructTimer.OnRead else timer.value,
                                replyToId = batch.replyToId,
                                viewOnce = attachmentViewOnce.value,
                            )
                        }
                        // Exactly one queued file: send it with the typed
                        // text as its caption.
                        att != null -> {
                            // The pending record captures the caption and viewOnce before those
                            // fields are reset below, and the send call later reads them back from
                            // this record.
                            val pending = PendingAttachmentSubmissionUi(
                                attachment = att,
                                caption = text.value,
                                viewOnce = attachmentViewOnce.value,
                                replyToId = replyId,
                            )
                            pendingAttachmentSubmission.value = pending
                            selectedAttachment.value = null
                            attachmentViewOnce.value = false
                            text.value = ""
                            replyTo.value = null
                            // Burn is read before it is reset, so the send uses the toggle's value
                            // at tap time while the composer is already clear for the next
                            // message.
                            val burn = burnOnLeave.value
                            burnOnLeave.value = false
                            vm.onComposerChanged(hasText = false)
                            // The timer becomes OnRead when burn was on; otherwise the currently
                            // selected timer is used.
                            vm.sendAttachment(
                                localUri = att.uri,
                                displayName = att.displayName,
                                mimeType = att.mimeType,
                                sizeBytes = att.sizeBytes,
                                caption = pending.caption,
                                timer = if (burn) DestructTimer.OnRead else timer.value,
                                replyToId = replyId,
                                viewOnce = pending.viewOnce,
                            )
                        }
                        else -> {
                            // This snapshot is used both as the payload to send and as the text
                            // restored if translation fails.
                            val current = text.value
                            if (current.isNotBlank()) {
                                // One-shot the composer's burn-on-leave toggle
                                // into the outgoing message, then reset it:
                                // the toggle means "the NEXT send
                                // self-destructs". The state is reset
                                // synchronously (not inside the translation
                                // callback) so double-tapping cannot enqueue
                                // the same draft twice.
                                val burn = burnOnLeave.value
                                // Synchronous optimistic clear. On translation
                                // failure the draft text is restored below.
                                pendingSendText.value = current
                                // The saved draft for vm.channelId is removed before sending, so
                                // the cleared composer is not refilled from the store.
                                ChatDraftStore.clear(context, vm.channelId)
                                text.value = ""
                                replyTo.value = null
                                burnOnLeave.value = false
                                sendNotice.value = null
                                vm.onComposerChanged(hasText = false)
                                // Shared by the direct and translated paths. replyId and burn were
                                // captured before the clear, but timer.value is read when this
                                // runs, so after translation it uses whatever the timer holds when
                                // onReady fires. consumeDraftTranslation is called after each
                                // send.
                                fun sendTextPayload(payload: String) {
                                    vm.send(payload, timer.value, replyId, burnOnLeave = burn)
                                    translationVm.consumeDraftTranslation()
                                }
                                // Translation runs only when both enabled and outgoingEnabled are
                                // true. On failure only the text is restored and hasText is
                                // reported as true; the reply and burn toggle stay cleared, and
                                // the notice is shown with its flag set to true.
                                if (translationState.value.enabled && translationState.value.outgoingEnabled) {
                                    translationVm.translateForSend(
                                        text = current,
                                        onReady = ::sendTextPayload,
                                        onFailure = {
                                            text.value = current
                                            vm.onComposerChanged(hasText = true)
                                            sendNotice.value = "Outgoing translation failed · message restored" to true
                                        },
                                    )
                                } else {
                                    // Without outgoing translation the untranslated snapshot is
                                    // sent right away.
                                    sendTextPayload(current)
                                }
                            }
                        }
                    }
                },
                modifier = Modifier.size(48.dp),
                enabled = sendState.value !is ChatSendState.Sending &&
                    attachmentSend.value !is AttachmentSendState.Preparing,
            ) {
                Icon(painter = painterResource(R.drawable.ic_ds_send), contentDescription = "Send")
            }
        }
    }
}
