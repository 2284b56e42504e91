/*
 * Function object that forwards each call to the view model's beginExternalActivity.
 */
package com.evterio.comm.feature.chat

private class BeginExternalActivityReference(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.beginExternalActivity()
    }
}
