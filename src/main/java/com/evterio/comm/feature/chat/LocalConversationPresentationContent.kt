/*
 * Draws a chat screen as one column: an optional search field, a lazy list of presentation rows, a
 * short-lived notice line and a composer row. The class keeps no state of its own. Every value is
 * read from holders the caller owns, so writes to them recompose the screen. Each row goes through
 * DecoyMessageItem, which hands it to DecoyConversationItemContent as a one-element list. The
 * composer shows a voice control while the draft is blank and a Send button otherwise, and both
 * get the settings' default disappearing timer and the same DecoyReplyBridge value for the
 * channel.
 */
package com.evterio.comm.feature.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.feature.chat.voice.VoiceMessageComposerControl
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel
import kotlinx.coroutines.delay

/**
 * Create and invoke it inside a composable. The holders are read during composition, not copied at
 * construction, so later writes to them still show up.
 */
private class LocalConversationPresentationContent(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val visibleRows: List<DecoyPresentationMessage>,
    private val realMessagesById: Map<String, Message>,
    private val attachmentsByMessageId: Map<String, List<MessageAttachmentEntity>>,
    private val peekedMessageId: MutableState<String?>,
    private val vm: ChatViewModel,
    private val searchOpen: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val neutralNotice: MutableState<String?>,
    private val attachmentPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val draft: MutableState<String>,
    private val voiceVm: VoiceMessageViewModel,
    private val privacySettings: State<Settings>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (searchOpen.value) {
                OutlinedTextField(
                    searchQuery.value,
                    { searchQuery.value = it.take(80) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
                    placeholder = { Text("Search") },
                    singleLine = true
                )
            }
            // weight(1f) gives the list all the height left over after the search field, the
            // notice and the composer, which keeps the composer pinned at the bottom.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The stable key keeps each row's identity and scroll position when rows are
                // inserted or reordered. LazyColumn throws if two rows share a key.
                items(visibleRows, key = { it.stableKey }) { row ->
                    DecoyMessageItem(row, realMessagesById, attachmentsByMessageId, peekedMessageId, vm, neutralNotice)
                }
            }
            neutralNotice.value?.let { notice ->
                Text(
                    notice,
                    Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                // The effect is keyed on the notice text, so a different notice restarts the 2.2 s
                // timer. Clearing the notice removes this effect from composition and cancels its
                // pending delay.
                LaunchedEffect(notice) {
                    delay(2200L)
                    neutralNotice.value = null
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().imePadding().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton({
                    // The view model is told before the picker opens, and the picker accepts any
                    // MIME type.
                    vm.beginExternalActivity()
                    attachmentPicker.launch(arrayOf("*/*"))
                }) { Icon(Icons.Default.AttachFile, "attach") }
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { value ->
                        draft.value = value.take(4000)
                        vm.onComposerChanged(value.isNotBlank())
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") },
                    maxLines = 4
                )
                // Whitespace counts as blank, so a draft of only spaces still shows the voice
                // control.
                if (draft.value.isBlank()) {
                    VoiceMessageComposerControl(
                        voiceVm,
                        privacySettings.value.defaultDisappearingTimer,
                        DecoyReplyBridge.current(vm.channelId)
                    )
                } else {
                    TextButton(
                        onClick = {
                            val content = draft.value.trim()
                            if (content.isNotBlank()) {
                                // Content is trimmed before sending. Clearing the draft afterwards
                                // makes it blank, so the row switches back to the voice control on
                                // the next composition.
                                vm.send(content, privacySettings.value.defaultDisappearingTimer, DecoyReplyBridge.current(vm.channelId))
                                draft.value = ""
                            }
                        },
                        enabled = draft.value.isNotBlank(),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                    ) { Text("Send") }
                }
            }
        }
    }
}

/** One cover row, drawn by DecoyConversationItemContent as the only item of its list. */
@Composable
private fun LazyItemScope.DecoyMessageItem(
    row: DecoyPresentationMessage,
    realMessagesById: Map<String, Message>,
    attachmentsByMessageId: Map<String, List<MessageAttachmentEntity>>,
    peekedMessageId: MutableState<String?>,
    vm: ChatViewModel,
    neutralNotice: MutableState<String?>,
) {
    // The receiver scope and index 0 are passed because the row is the only element of the list
    // given to DecoyConversationItemContent.
    DecoyConversationItemContent(listOf(row), realMessagesById, attachmentsByMessageId, peekedMessageId, vm, neutralNotice)
        .invoke(this, 0)
}
