/*
 * Wraps the view model's confirm as a plain no-argument callback.
 */
package com.evterio.comm.feature.people

private class ConfirmScanAction(private val viewModel: ScanQrViewModel) : () -> Unit {
    override fun invoke() { viewModel.confirm() }
}
