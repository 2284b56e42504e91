/*
 * Fills a produced bitmap state by running a block built from the visible payload on the Default
 * dispatcher, off the main thread, then assigning the result.
 */
package com.evterio.comm.feature.home

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PayloadBitmapProducer(
    private val visiblePayload: State<String>,
) {
    suspend fun ProduceStateScope<Bitmap?>.produce() {
        value = withContext(Dispatchers.Default, PayloadBitmapBlock(visiblePayload))
    }
}
