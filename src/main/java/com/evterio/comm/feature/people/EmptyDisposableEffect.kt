/*
 * A disposable effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.evterio.comm.feature.people

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposableEffect : DisposableEffectResult {
    override fun dispose() { Unit }
}
