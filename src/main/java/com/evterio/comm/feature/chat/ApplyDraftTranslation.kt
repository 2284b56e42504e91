/*
 * Replaces the composer text with a pending draft translation and reports to the view model
 * whether any text remains.
 */
package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun applyDraftTranslation(
    vm: ChatViewModel,
    translationVm: ChatTranslationViewModel,
    translationState: State<ChatTranslationState>,
    text: MutableState<String>,
) {
        val translatedDraft = translationState.value.draftTranslation ?: return
        // If the user edited the text after the translation was requested, their text stays, but
        // the translation is still consumed.
        if (text.value == translationState.value.draftSource) {
            text.value = translatedDraft
            vm.onComposerChanged(translatedDraft.isNotBlank())
        }
        translationVm.consumeDraftTranslation()
    }
