/*
 * Renders the AI chat screen as a vertical stack: a card of controls built by ChatAiColumnContent
 * on top, then a body chosen from the shared ChatAiState. The body shows a spinner until the state
 * is checked, a notice if the user isn't entitled, or otherwise the message list, an optional
 * paused notice, a dismissable error and the input row. The draft text lives in a MutableState
 * shared with the caller. Sending trims it, clears it and hands the text to ChatAiViewModel.send.
 * busySeconds is only read here, to label the pending-reply row.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * Holds state handles built by the caller, so invoke only reads them and writes to draft. It takes
 * the padding a surrounding scaffold supplies.
 */
class ChatAiScreenContent(
    private val listState: LazyListState,
    private val chatState: State<ChatAiState>,
    private val canAsk: Boolean,
    private val draft: MutableState<String>,
    private val nav: NavController,
    private val busySeconds: MutableIntState,
    private val viewModel: ChatAiViewModel
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // imePadding comes after the outer padding, so the column shrinks when the soft keyboard
        // opens and the input row at the bottom stays visible.
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
                Card(Modifier.fillMaxWidth()) {
                    with(ChatAiColumnContent(chatState, draft, canAsk, nav)) { Content() }
                }
                // Each of the three branches uses weight(1f) for its main area, so the card stays
                // at the top and the leftover height goes to the spinner, the notice or the list.
                if (!chatState.value.checked) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else if (!chatState.value.entitled) {
                    // Not entitled: the controls in the card above still work, the chat doesn't.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text("AI help is temporarily unavailable. Reports and feedback still work above.")
                    }
                } else {
                    LazyColumn(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        state = listState,
                        contentPadding = PaddingValues(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        val messages = chatState.value.messages
                        // Keys come from message ids, so LazyColumn keeps each item's identity
                        // when messages are added. Ids must be unique, because LazyColumn rejects
                        // duplicate keys.
                        items(messages.size, key = { i -> messages[i].id }) { i ->
                            with(ChatAiMessageItemContent(messages)) { invoke(i) }
                        }
                        // The pending-reply row is appended only while busy. Its fixed key must
                        // not equal any message id.
                        if (chatState.value.busy) item(key = "ai-thinking") {
                            aiThinkingItem(chatState, busySeconds)
                        }
                    }
                    if (!canAsk) {
                        Text(
                            "AI help is paused for this build. You can still report bugs, send feedback or suggestions above.",
                            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // A non-null error shows as a full-width button, and tapping it calls
                    // clearError.
                    chatState.value.error?.let {
                        TextButton(
                            onClick = chatAiErrorAction(viewModel),
                            modifier = Modifier.fillMaxWidth()
                        ) { chatAiErrorLabel(it) }
                    }
                    Row(
                        Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedTextField(
                            value = draft.value,
                            onValueChange = { if (it.length <= 12000) draft.value = it },
                            modifier = Modifier.weight(1f),
                            enabled = !chatState.value.busy && canAsk,
                            placeholder = { chatAiInputLabel(canAsk, chatState) },
                            maxLines = 4,
                        )
                        // Enabled only for a non-blank draft, when not busy and when canAsk is
                        // true. sendDraft still checks for a blank draft itself.
                        FilledIconButton(
                            onClick = { sendDraft(viewModel, draft) },
                            enabled = draft.value.isNotBlank() && !chatState.value.busy && canAsk,
                        ) { chatAiSendIcon(chatState) }
                    }
                }
            }
    }

    /**
     * Trims before sending, so "  hi \n" is sent as "hi". The draft is emptied before send is
     * called. A whitespace-only draft is neither cleared nor sent.
     */
    private fun sendDraft(model: ChatAiViewModel, draft: MutableState<String>) {
        val msg = draft.value.trim()
        if (msg.isNotBlank()) {
            draft.value = ""
            model.send(msg)
        }
    }

}

/** The pending-reply row, with the seconds waited so far. */
@Composable
private fun aiThinkingItem(chatState: State<ChatAiState>, busySeconds: MutableIntState) {
    // Draws nothing once busy is false, so the row stays empty if busy clears before this item
    // recomposes.
    if (!chatState.value.busy) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        // busySeconds is read here, so a change in the counter recomposes this row and updates the
        // shown seconds.
        Text(
            "Thinking… ${busySeconds.intValue}s",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Tapping the error dismisses it. */
private fun chatAiErrorAction(viewModel: ChatAiViewModel): () -> Unit = { viewModel.clearError() }

@Composable
private fun chatAiErrorLabel(error: String) {
    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun chatAiInputLabel(canAsk: Boolean, chatState: State<ChatAiState>) {
    Text(
        when {
            // The checks run in order, so a paused build shows its own text even while a reply is
            // pending.
            !canAsk -> "AI help is paused"
            chatState.value.busy -> "Waiting for the reply…"
            else -> "Ask anything"
        },
    )
}

@Composable
private fun chatAiSendIcon(chatState: State<ChatAiState>) {
    // While busy, a small spinner replaces the send icon. The button is also disabled during this
    // time.
    if (chatState.value.busy) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
    }
}
