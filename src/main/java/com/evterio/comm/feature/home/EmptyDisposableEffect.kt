/*
 * Disposable-effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.evterio.comm.feature.home

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffect : DisposableEffectResult {
    override fun dispose() {
    }
}
