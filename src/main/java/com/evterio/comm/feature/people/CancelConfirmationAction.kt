/*
 * Wraps the view model's cancelConfirmation as a plain no-argument callback.
 */
package com.evterio.comm.feature.people

private class CancelConfirmationAction(private val viewModel: ScanQrViewModel) : () -> Unit {
    override fun invoke() { viewModel.cancelConfirmation() }
}
