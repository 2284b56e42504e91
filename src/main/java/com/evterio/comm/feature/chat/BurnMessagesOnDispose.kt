/*
 * Calls the view model's burnMessagesOnLeave when its Compose disposable effect is disposed.
 */
package com.evterio.comm.feature.chat

import androidx.compose.runtime.DisposableEffectResult

class BurnMessagesOnDispose(private val vm: ChatViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.burnMessagesOnLeave()
    }
}
