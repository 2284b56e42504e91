/*
 * Draws the top bar's action buttons: voice and video call for direct chats, a search toggle, and
 * a ☰ button that anchors the chat dropdown. The buttons keep no local state. Each one writes to
 * MutableState holders owned by the caller, so the search bar, the dropdown and the dialogs
 * elsewhere react to the same flags. The call buttons need a non-blank remoteUserId on the
 * contact, and the search and menu buttons need a non-null channel.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import com.evterio.comm.calls.ui.CommsCallActivity
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.Message
import com.evterio.comm.video.CommsVideoCallActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on RowScope so it can be placed directly in TopAppBar's actions slot.
 */
@Composable
fun RowScope.ChatTopBarActions(
    channel: Channel?,
    contact: State<InRangeContact?>,
    vm: ChatViewModel,
    context: Context,
    resolvedChannelName: String?,
    chatSearchOpen: MutableState<Boolean>,
    chatSearchQuery: MutableState<String>,
    chatSearchPosition: MutableState<Int>,
    headerMenu: MutableState<Boolean>,
    nav: NavController,
    translationState: State<ChatTranslationState>,
    translationVm: ChatTranslationViewModel,
    clearChatConfirm: MutableState<Boolean>,
    messages: State<List<Message>>,
    chatUiScope: CoroutineScope,
    messageListState: LazyListState,
    timeline: List<ChatTimelineItem>,
    translationSettingsOpen: MutableState<Boolean>,
    chatSettingsOpen: MutableState<Boolean>,
    clearChatBusy: State<Boolean>,
) {
    // Calls are only offered in direct chats; groups get just search and the menu.
    if (channel?.type == ChannelType.Direct) {
        IconButton(
            onClick = {
                val target = contact.value?.remoteUserId
                if (!target.isNullOrBlank()) {
                    // prepareCallUi runs before the call activity starts. The context must be a
                    // FragmentActivity, or the cast throws. When no channel name is resolved, the
                    // callee shows as "AnonIncog contact".
                    vm.prepareCallUi()
                    (context as FragmentActivity).startActivity(
                        CommsCallActivity.createOutgoingIntent(context, target, resolvedChannelName ?: "AnonIncog contact")
                    )
                }
            },
            modifier = Modifier.size(40.dp),
            enabled = !contact.value?.remoteUserId.isNullOrBlank()
        ) { Text("📞", style = MaterialTheme.typography.titleMedium) }
        // Works like the voice button above but starts CommsVideoCallActivity. The target is read
        // again on click, so a contact that loses its id after composition starts no call.
        IconButton(
            onClick = {
                val target = contact.value?.remoteUserId
                if (!target.isNullOrBlank()) {
                    vm.prepareCallUi()
                    (context as FragmentActivity).startActivity(
                        CommsVideoCallActivity.createOutgoingIntent(context, target, resolvedChannelName ?: "AnonIncog contact")
                    )
                }
            },
            modifier = Modifier.size(40.dp),
            enabled = !contact.value?.remoteUserId.isNullOrBlank()
        ) { Text("📹", style = MaterialTheme.typography.titleMedium) }
    }
    // Closing the search also clears the query and resets the match position to 0, so reopening
    // starts an empty search. Opening it only sets the flag.
    IconButton(
        onClick = {
            if (chatSearchOpen.value) {
                chatSearchOpen.value = false
                chatSearchQuery.value = ""
                chatSearchPosition.value = 0
            } else {
                chatSearchOpen.value = true
            }
        },
        modifier = Modifier.size(40.dp),
        enabled = channel != null
    ) { Text("🔎", style = MaterialTheme.typography.titleMedium) }
    // The Box makes the button the anchor that the dropdown opens from.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { headerMenu.value = true },
            enabled = channel != null
        ) { Text("☰", style = MaterialTheme.typography.titleMedium) }
        // The menu is open whenever headerMenu is true, which the title tap can also set.
        // Dismissing it resets the flag.
        DropdownMenu(
            expanded = headerMenu.value,
            onDismissRequest = { headerMenu.value = false }
        ) {
            // Receives headerMenu along with the translation, clear-chat and settings state, so
            // items in the menu can work with those flags.
            ChatDropdownContent(
                channel = channel,
                nav = nav,
                translationState = translationState,
                translationVm = translationVm,
                clearChatConfirm = clearChatConfirm,
                messages = messages,
                chatUiScope = chatUiScope,
                messageListState = messageListState,
                timeline = timeline,
                headerMenu = headerMenu,
                translationSettingsOpen = translationSettingsOpen,
                chatSettingsOpen = chatSettingsOpen,
                clearChatBusy = clearChatBusy
            )
        }
    }
}
