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

/**
 * Stateless wrapper: all screen state is hoisted by the caller and passed through unchanged. Title
 * and actions receive the same headerMenu and nav objects, so a change made by one is seen by the
 * other on the next recomposition.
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
    // The back icon calls leaveChat rather than popping nav directly, so any exit work in
    // leaveChat also runs on back.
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
