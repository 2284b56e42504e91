/*
 * Builds the items of the chat header's overflow dropdown menu. Every click handler first closes
 * the menu by setting headerMenu to false, then navigates, raises a flag the caller observes, or
 * launches a scroll. The caller owns every MutableState flag and decides what to show when a flag
 * turns true. Each click lambda is wrapped in remember, so the same lambda instance is reused
 * across recompositions while its keys stay equal.
 */
package com.evterio.comm.feature.chat

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.evterio.comm.R
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope so the items can be emitted directly inside a DropdownMenu's column
 * content.
 */
@Composable
fun ColumnScope.ChatDropdownContent(
    channel: Channel?,
    nav: NavController,
    translationState: State<ChatTranslationState>,
    translationVm: ChatTranslationViewModel,
    clearChatConfirm: MutableState<Boolean>,
    messages: State<List<Message>>,
    chatUiScope: CoroutineScope,
    messageListState: LazyListState,
    timeline: List<ChatTimelineItem>,
    headerMenu: MutableState<Boolean>,
    translationSettingsOpen: MutableState<Boolean>,
    chatSettingsOpen: MutableState<Boolean>,
    clearChatBusy: State<Boolean>,
) {
    // The safe call makes a null channel compare unequal, so the group entry appears only for a
    // known PrivateGroup channel.
    if (channel?.type == ChannelType.PrivateGroup) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_menu_private_group)) },
                            onClick =
                                remember(nav, channel) {
                                    {
                                        headerMenu.value = false
                                        // The id is URI-encoded so characters such as '/' cannot
                                        // split the route; for example, "a/b" becomes "a%2Fb".
                                        nav.navigate("group/${Uri.encode(channel.id)}")
                                    }
                                },
                        )
                    }
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_menu_translation)) },
                        onClick =
                            remember(translationState, translationVm) {
                                {
                                    headerMenu.value = false
                                    // Translation is switched on before its settings open, so the
                                    // settings never appear over a disabled state; an already
                                    // enabled state is left untouched.
                                    if (!translationState.value.enabled) {
                                        translationVm.setEnabled(true)
                                    }
                                    translationSettingsOpen.value = true
                                }
                            },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_menu_chat_settings)) },
                        onClick =
                            remember {
                                {
                                    headerMenu.value = false
                                    // Only raises the flag; the caller shows the chat settings
                                    // when it sees true.
                                    chatSettingsOpen.value = true
                                }
                            },
                        enabled = true,
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_menu_clear_chat)) },
                        onClick =
                            remember(clearChatConfirm) {
                                {
                                    headerMenu.value = false
                                    // No clearing happens here; this only asks the caller to show
                                    // a confirmation, and the item stays disabled while
                                    // clearChatBusy is true.
                                    clearChatConfirm.value = true
                                }
                            },
                        enabled = !clearChatBusy.value,
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_menu_scroll_latest)) },
                        enabled = messages.value.isNotEmpty(),
                        onClick =
                            remember(messages, chatUiScope, messageListState, timeline) {
                                {
                                    headerMenu.value = false
                                    // The emptiness check is repeated at click time because
                                    // messages is read when the lambda runs, which can differ from
                                    // the value used to compute enabled.
                                    if (messages.value.isNotEmpty()) {
                                        // The scroll runs in chatUiScope, so the click handler
                                        // itself returns at once.
                                        chatUiScope.launch {
                                            scrollChatToLatest(messageListState, timeline)
                                        }
                                    }
                                }
                            },
                    )
}
