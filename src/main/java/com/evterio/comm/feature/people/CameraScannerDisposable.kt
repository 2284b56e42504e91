/*
 * Cleans up camera scanning when a Compose disposable effect ends: it unbinds every use case from
 * the camera provider, then closes the barcode scanner and shuts down the executor.
 */
package com.evterio.comm.feature.people

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner

import java.util.concurrent.ExecutorService

private class CameraScannerDisposable(
    private val scope: DisposableEffectScope,
    private val scanner: BarcodeScanner,
    private val executor: ExecutorService,
    private val future: ListenableFuture<*>,
) : DisposableEffectResult {
    @Suppress("UNCHECKED_CAST")
    override fun dispose() {
        // get() blocks until the provider is available, and runCatching swallows any failure so
        // that the scanner and the executor are still released.
        runCatching { (future as ListenableFuture<ProcessCameraProvider>).get().unbindAll() }
        scanner.close(); executor.shutdown()
    }
}
