/*
 * Wraps the view model's loadMore call as a no-argument callback.
 */
package com.evterio.comm.feature.updates

internal class LoadMoreAction(private val viewModel: UpdatesViewModel):() -> Unit{
    override fun invoke() {
        viewModel.loadMore()
    }
}
