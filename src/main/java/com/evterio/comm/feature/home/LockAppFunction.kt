/*
 * Wraps viewModel.lockApp as a no-argument function; each invoke locks once.
 */
package com.evterio.comm.feature.home

private class LockAppFunction(
    private val viewModel: HomeSecurityViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.lockApp()
    }
}
