/*
 * Renders an AI chat screen whose data comes from ChatAiViewModel, collected once in ChatAiScreen
 * and passed as a State to the title, menu and content builders. ChatAiScreen keeps local UI state
 * (draft prompt, a one-shot flag for the initial prompt, menu visibility, a busy-seconds counter,
 * list scroll position) and drives effects keyed on view-model fields: sending a seed prompt once
 * entitlement is known, refreshing the owner inbox, scrolling to the last message and ticking the
 * counter. The top-bar pieces are returned as composable lambdas, so each reads chatState.value
 * when it composes.
 */
package com.evterio.comm.feature.chat

import android.net.Uri
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.platform.LocalDensity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatAiScreen(
    nav: NavController,
    initialPrompt: String? = null,
    model: ChatAiViewModel = hiltViewModel(),
) {
    val chatState = model.state.collectAsState()
    val prompt = rememberSaveable { mutableStateOf("") }
    // Keyed on initialPrompt, so a different seed resets the flag and can be sent once; being
    // saveable keeps it set across recreation so the same seed is not resent.
    val initialSubmitted = rememberSaveable(initialPrompt) { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val busySeconds = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // Used only as an effect key, so the scroll effect reruns when the keyboard inset appears or
    // disappears.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
    val entitled = chatState.value.entitled

    // Sends the initial prompt once, after the entitlement check has completed.
    LaunchedEffect(initialPrompt, chatState.value.checked, chatState.value.entitled, entitled) {
        // A null or whitespace-only prompt becomes blank and nothing is sent.
        val seed = initialPrompt?.trim().orEmpty()
        if (
            !initialSubmitted.value &&
            seed.isNotBlank() &&
            chatState.value.checked &&
            chatState.value.entitled &&
            entitled
        ) {
            // Set before sending so the recompositions the send causes cannot pass this check
            // again.
            initialSubmitted.value = true
            model.send(seed)
        }
    }

    LaunchedEffect(chatState.value.ownerAgent) {
        // Reruns on every change of ownerAgent but refreshes only when it turns true.
        if (chatState.value.ownerAgent) model.refreshOwnerInbox()
    }

    LaunchedEffect(chatState.value.messages.size) {
        if (chatState.value.messages.isNotEmpty()) {
            // Keyed on the count, so it animates only when messages are added or removed, not
            // while the last one's text grows.
            listState.animateScrollToItem(chatState.value.messages.lastIndex)
        }
    }

    // Keeps the last message visible while the keyboard opens or the reply grows.
    LaunchedEffect(imeVisible, chatState.value.messages.size, chatState.value.busy) {
        if (chatState.value.messages.isEmpty()) return@LaunchedEffect
        // A change of any key cancels this coroutine mid-delay; the second scroll catches layout
        // still changing after the first, and the list is rechecked because it may have been
        // cleared during the wait.
        delay(32)
        listState.scrollToItem(chatState.value.messages.lastIndex)
        delay(220)
        if (chatState.value.messages.isNotEmpty()) {
            listState.scrollToItem(chatState.value.messages.lastIndex)
        }
    }

    // Counts seconds while a request is in progress; cancelled when busy changes.
    LaunchedEffect(chatState.value.busy) {
        // Resets on every busy change, so a request busy for 3.5 s shows 3 and then drops to 0
        // when busy turns false.
        busySeconds.intValue = 0
        if (!chatState.value.busy) return@LaunchedEffect
        // Ends only through cancellation, when busy changes or the screen leaves composition.
        while (true) {
            delay(1_000)
            busySeconds.intValue += 1
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = chatAiTitle(chatState),
                navigationIcon = chatAiNavigationIcon(nav),
                actions = chatAiActions(menuOpen, model, chatState),
            )
        },
    ) { inner ->
        ChatAiScreenContent(listState, chatState, entitled, prompt, nav, busySeconds, model).invoke(inner)
    }
}

/**
 * Replaces the draft rather than appending to it.
 */
internal fun preparePrompt(prompt: MutableState<String>, text: String) {
    prompt.value = text
}

internal fun openFeedback(nav: NavController, category: String) {
    // Encoding the category keeps spaces or ampersands from breaking the route's query string.
    nav.navigate("feedback?category=${Uri.encode(category)}")
}

/** Title with the remaining quota once the entitlement check has answered. */
private fun chatAiTitle(chatState: State<ChatAiState>): @Composable () -> Unit = {
    val current = chatState.value
    Column {
        Text(if (current.ownerAgent) "AI PROJECT CONTROL" else "AI HELP", maxLines = 1)
        // Quota shows only after a positive check; unlimited wins over the remaining count.
        if (current.checked && current.entitled) {
            Text(
                if (current.unlimited) "Unlimited" else "${current.remaining} left",
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

private fun chatAiNavigationIcon(nav: NavController): @Composable () -> Unit = {
    IconButton(onClick = { nav.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

/** Overflow menu: keep or forget the conversation between visits, and clear it now. */
private fun chatAiActions(
    menuOpen: MutableState<Boolean>,
    model: ChatAiViewModel,
    chatState: State<ChatAiState>,
): @Composable RowScope.() -> Unit = {
    Box {
        IconButton(onClick = { menuOpen.value = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = "More")
        }
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // The label names what the tap does, the opposite of the current setting, and the
            // click sends that negation.
            DropdownMenuItem(
                text = { Text(if (chatState.value.keepHistory) "Don't keep history" else "Keep history") },
                onClick = {
                    menuOpen.value = false
                    model.setKeepHistory(!chatState.value.keepHistory)
                },
            )
            // Disabled while busy so the session is not cleared during a request.
            DropdownMenuItem(
                text = { Text("Clear conversation") },
                enabled = !chatState.value.busy,
                onClick = {
                    menuOpen.value = false
                    model.clearSession()
                },
            )
        }
    }
}
