/*
 * Renders the chat assistant's intro panel and a grid of shortcut buttons, with two layouts chosen
 * by the `ownerAgent` flag in `ChatAiState`. Most buttons call `preparePrompt` with the shared
 * `draft` state and a fixed prompt string, and those are enabled only when `canAsk` is true. In
 * the non-owner layout, three further buttons call `openFeedback` with the `NavController` and a
 * kind string ("bug", "feedback" or "idea"). The class only reads `state`; it never writes it, and
 * `draft` is touched only by being handed to `preparePrompt`.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * All four inputs are fixed when the class is built. `state` and `draft` are Compose state
 * holders, so the panel follows their current values on recomposition. `canAsk` is a plain
 * `Boolean`, so the buttons' enabled flags change only when a new instance is built with a
 * different value.
 */
internal class ChatAiColumnContent(
    private val state: State<ChatAiState>,
    private val draft: MutableState<String>,
    private val canAsk: Boolean,
    private val nav: NavController,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.fillMaxWidth().padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // `state.value` is read here and in the branches below, so a change to `ownerAgent`
            // recomposes the title, the subtitle and the whole button grid together.
            Text(
                if (state.value.ownerAgent) "PROJECT CONTROL" else "WHAT DO YOU NEED?",
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                if (state.value.ownerAgent) {
                    "GitHub · Supabase · Builds · Feedback. Tell me what to inspect, fix, test or stage."
                } else {
                    "Talk naturally about anything you need. I keep the recent conversation in context so you can continue instead of starting over every message."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // With `ownerAgent` true, the panel shows two rows of two prompt buttons
            // (DASHBOARD/TRIAGE and JOB/BUILD). Otherwise it shows two rows of prompt and feedback
            // buttons (CHAT/THINK and ASK/BUG), then a row with FEEDBACK/IDEA.
            if (state.value.ownerAgent) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // `Modifier.weight(1f)` on both buttons in a row splits the width equally
                    // after the 6.dp gap. For example, a 300.dp row gives each button 147.dp.
                    // `maxLines = 1` is set only on some labels, so the others may wrap if space
                    // is short.
                    OutlinedButton(
                        onClick = {
                            preparePrompt(
                                draft,
                                "Give me the current Comms project and release status, including any owner-agent job in progress.",
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = canAsk,
                    ) { Text("DASHBOARD", maxLines = 1) }
                    OutlinedButton(
                        onClick = {
                            preparePrompt(
                                draft,
                                "Check the latest feedback and bug reports. Tell me what is unresolved and what should be fixed first.",
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = canAsk,
                    ) { Text("TRIAGE")
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Like every owner-mode button, this one is disabled whenever `canAsk` is
                    // false. Owner mode therefore has no control that stays usable while asking is
                    // blocked.
                    OutlinedButton(
                        onClick = {
                            preparePrompt(
                                draft,
                                "Check whether the latest owner-agent engineering job is still running and give me its newest progress.",
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = canAsk,
                    ) { Text("JOB")
                    }
                    OutlinedButton(
                        onClick = {
                            preparePrompt(
                                draft,
                                "I want to make a code change and stage a private phone + tablet tester update. Ask me what I want changed.",
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = canAsk,
                    ) { Text("BUILD")
                    }
                }
            } else {
                // This branch is the only place feedback navigation appears. Owner mode offers
                // prompt shortcuts alone.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = {
                            preparePrompt(
                                draft,
                                "Let’s have a normal conversation. Ask what I’m working on or what I need help with, then keep the context as we talk.",
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = canAsk,
                    ) { Text("CHAT", maxLines = 1) }
                    OutlinedButton(
                        onClick = {
                            preparePrompt(
                                draft,
                                "Help me think through a problem. Ask useful follow-up questions and keep the conversation going naturally.",
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = canAsk,
                    ) { Text("THINK")
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only this button and the two above it depend on `canAsk` in this branch. The
                    // three feedback buttons set no `enabled` value, so they use the button's
                    // default.
                    OutlinedButton(
                        onClick = {
                            preparePrompt(
                                draft,
                                "Help me understand the privacy and security options in AnonIncog Comms for what I want to do.",
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = canAsk,
                    ) { Text("ASK", maxLines = 1) }
                    // Feedback shortcuts stay enabled even while asking is not possible
                    OutlinedButton(
                        onClick = { openFeedback(nav, "bug") },
                        modifier = Modifier.weight(1f),
                    ) { Text("BUG") }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // FEEDBACK and IDEA differ from BUG only in the kind string they pass to
                    // `openFeedback`. Adding another kind means another button with a new string
                    // here.
                    OutlinedButton(
                        onClick = { openFeedback(nav, "feedback") },
                        modifier = Modifier.weight(1f),
                    ) { Text("FEEDBACK") }
                    OutlinedButton(
                        onClick = { openFeedback(nav, "idea") },
                        modifier = Modifier.weight(1f),
                    ) { Text("IDEA") }
                }
            }
        }
    }
}
