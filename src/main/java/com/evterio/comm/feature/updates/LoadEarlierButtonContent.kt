/*
 * Renders a load-earlier button's label, switching text while loading is in progress.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Reading loading.value here recomposes the label whenever that state changes.
 */
internal class LoadEarlierButtonContent(private val loading: State<Boolean>) {
    @Composable
    operator fun RowScope.invoke() = Text(if (loading.value) "Loading…" else "Load earlier")
}
