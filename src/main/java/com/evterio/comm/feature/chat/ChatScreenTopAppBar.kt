/*
 * Builds the chat screen's Material 3 top app bar from three parts: a title column, a back button
 * and a row of actions. It keeps no state of its own. Every state holder, view model, scope and
 * the navigation controller comes in as a parameter and is passed straight down, so holders such
 * as headerMenu are shared. The title's tap fallback and the ☰ button both set that same flag, and
 * the dropdown reads it. The subtitle line is chosen from the channel load state and the channel
 * type.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.Message
import kotlinx.coroutines.CoroutineScope
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.evterio.comm.domain.model.ChannelType

/**
 * TopAppBar is an experimental Material 3 API, so the opt-in is needed. Most parameters here are
 * only forwarded to ChatTopBarActions, which owns the buttons and the dropdown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreenTopAppBar(
    contact: State<InRangeContact?>,
    channel: Channel?,
    nav: NavController,
    headerMenu: MutableState<Boolean>,
    resolvedChannelName: String?,
    channelState: State<ChatChannelState>,
    leaveChat: () -> Unit,
    vm: ChatViewModel,
    context: Context,
    chatSearchOpen: MutableState<Boolean>,
    chatSearchQuery: MutableState<String>,
    chatSearchPosition: MutableState<Int>,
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
    TopAppBar(
        title = {
            ChatScreenTitle(
                contact = contact,
                channel = channel,
                nav = nav,
                headerMenu = headerMenu,
                resolvedChannelName = resolvedChannelName,
                channelState = channelState
            )
        },
        navigationIcon = { ChatScreenNavigationIcon(onBack = leaveChat) },
        actions = {
            ChatTopBarActions(
                channel = channel,
                contact = contact,
                vm = vm,
                context = context,
                resolvedChannelName = resolvedChannelName,
                chatSearchOpen = chatSearchOpen,
                chatSearchQuery = chatSearchQuery,
                chatSearchPosition = chatSearchPosition,
                headerMenu = headerMenu,
                nav = nav,
                translationState = translationState,
                translationVm = translationVm,
                clearChatConfirm = clearChatConfirm,
                messages = messages,
                chatUiScope = chatUiScope,
                messageListState = messageListState,
                timeline = timeline,
                translationSettingsOpen = translationSettingsOpen,
                chatSettingsOpen = chatSettingsOpen,
                clearChatBusy = clearChatBusy
            )
        }
    )
}

/**
 * Chat name and kind. Tapping it opens the contact or the group; for any other chat it opens the
 * header menu.
 */
@Composable
private fun ChatScreenTitle(
    contact: State<InRangeContact?>,
    channel: Channel?,
    nav: NavController,
    headerMenu: MutableState<Boolean>,
    resolvedChannelName: String?,
    channelState: State<ChatChannelState>,
) {
    // Loading is checked first, so a channel that is already present still shows "Loading…" until
    // channelState changes. For example, a PrivateGroup with 3 memberIds shows "3 members ·
    // end-to-end encrypted". A null channel that is not loading gives an empty string.
    val subtitle = when {
        channelState.value == ChatChannelState.Loading -> "Loading…"
        channel?.type == ChannelType.Direct -> "End-to-end encrypted"
        channel != null -> "${channel.memberIds.size} members · end-to-end encrypted"
        else -> ""
    }
    Column(
        modifier = Modifier.clickable(enabled = channel != null) {
            // The contact is read at tap time rather than at composition, so the tap uses the
            // latest resolved peer.
            val peer = contact.value
            when {
                // A direct chat whose contact is still null skips this branch and opens the header
                // menu instead.
                channel?.type == ChannelType.Direct && peer != null -> nav.navigate("people/${peer.id}")
                // The group id is URI-encoded because it becomes a route path segment, where
                // characters such as '/' would otherwise break the route.
                channel?.type == ChannelType.PrivateGroup -> nav.navigate("group/${Uri.encode(channel.id)}")
                else -> headerMenu.value = true
            }
        },
    ) {
        // "Chat" is shown when no name has been resolved yet. Long names are cut to a single
        // ellipsized line.
        Text(resolvedChannelName ?: "Chat", maxLines = 1, overflow = TextOverflow.Ellipsis)
        // An empty subtitle adds no second Text, so the title stays one line tall.
        if (subtitle.isNotEmpty()) {
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun ChatScreenNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}
