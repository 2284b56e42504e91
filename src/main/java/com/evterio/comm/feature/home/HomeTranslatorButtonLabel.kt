/*
 * Labels the translate button, switching its wording while the shared busy state is true.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class HomeTranslatorButtonLabel(
    private val busy: State<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Reading busy.value here recomposes the label whenever that state changes.
        Text(if (busy.value) "TRANSLATING…" else "TRANSLATE")
    }
}
