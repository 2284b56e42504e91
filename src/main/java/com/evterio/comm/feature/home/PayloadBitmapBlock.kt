package com.evterio.comm.feature.home

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.State
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.CoroutineScope

/**
 * The work PayloadBitmapProducer runs off the main thread: the pairing QR of the payload visible
 * at that moment, drawn by ZXing at error correction level M in UTF-8, 8 px per module with the
 * 4-module quiet zone, or null while nothing is visible.
 */
internal fun PayloadBitmapBlock(visiblePayload: State<String>): suspend CoroutineScope.() -> Bitmap? = {
    visiblePayload.value.takeIf { it.isNotBlank() }?.let { payload ->
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 4)
        // A size of 0 gives one pixel per module, the quiet zone included.
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0, hints)
        val scale = 8
        val side = matrix.width * scale
        val pixels = IntArray(side * side) { index ->
            if (matrix[index % side / scale, index / side / scale]) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
    }
}
