/*
 * Adapts TacticalMediaPreview into a lazy-list item lambda, passing media, mediaBusy, preview and
 * clearMedia through unchanged; the LazyItemScope argument is not used.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TacticalMediaItemContent(
    private val media: PreparedUpdateMedia?,
    private val mediaBusy: Boolean,
    private val preview: (PreparedUpdateMedia) -> Unit,
    private val clearMedia: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TacticalMediaPreview(media, mediaBusy, preview, clearMedia)
    }
}
