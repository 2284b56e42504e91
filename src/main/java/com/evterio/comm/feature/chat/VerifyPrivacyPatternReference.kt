/*
 * Function object that passes each entered pattern string to the view model's
 * verifyPrivacyPattern.
 */
package com.evterio.comm.feature.chat

private class VerifyPrivacyPatternReference(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(pattern: String) {
        viewModel.verifyPrivacyPattern(pattern)
    }
}
