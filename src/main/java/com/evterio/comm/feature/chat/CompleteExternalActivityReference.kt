/*
 * Function object that forwards each call to the view model's completeExternalActivity.
 */
package com.evterio.comm.feature.chat

private class CompleteExternalActivityReference(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.completeExternalActivity()
    }
}
