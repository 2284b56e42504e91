/*
 * A dispose result that does nothing, for effects that need no cleanup.
 */
package com.evterio.comm.feature.chat

import androidx.compose.runtime.DisposableEffectResult

class EmptyDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
