/*
 * Function object that passes each entered PIN string to the view model's verifyPrivacyPin.
 */
package com.evterio.comm.feature.chat

private class VerifyPrivacyPinReference(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(pin: String) {
        viewModel.verifyPrivacyPin(pin)
    }
}
