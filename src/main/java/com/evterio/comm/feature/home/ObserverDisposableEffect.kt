/*
 * Cleanup for a lifecycle-observing disposable effect: when it leaves composition, the observer is
 * detached and the view model conceals its pairing secrets.
 */
package com.evterio.comm.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val vm: IdentityViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        vm.concealPairingSecrets()
    }
}
