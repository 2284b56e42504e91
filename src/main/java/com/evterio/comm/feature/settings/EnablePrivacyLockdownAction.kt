/*
 * Forwards an invocation to SettingsViewModel.enablePrivacyLockdown.
 */
package com.evterio.comm.feature.settings

internal class EnablePrivacyLockdownAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.enablePrivacyLockdown()
    }
}
