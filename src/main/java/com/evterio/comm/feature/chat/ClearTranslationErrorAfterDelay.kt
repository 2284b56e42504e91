/*
 * Waits 2.5 seconds, then clears the translation view model's error.
 */
package com.evterio.comm.feature.chat

import kotlinx.coroutines.delay

suspend fun clearTranslationErrorAfterDelay(translationVm: ChatTranslationViewModel) {
    delay(2500)
    translationVm.clearError()
}
