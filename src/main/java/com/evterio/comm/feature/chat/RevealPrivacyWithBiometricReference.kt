/*
 * Function object that forwards each call to the view model's revealPrivacyWithBiometric.
 */
package com.evterio.comm.feature.chat

private class RevealPrivacyWithBiometricReference(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.revealPrivacyWithBiometric()
    }
}
