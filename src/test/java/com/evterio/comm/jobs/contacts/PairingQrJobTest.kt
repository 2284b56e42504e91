package com.evterio.comm.jobs.contacts

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.pairing.PairingPayloadCodec
import com.evterio.comm.domain.model.PairingPayloadValidation
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * Showing my pairing QR and short code, through the app started from its manifest against the
 * backend stand-in: from the chat list's add-contact button to the People screen's My Identity,
 * where SHOW QR and the code button ask for the app PIN before the QR and the code show. The QR
 * the screen draws (native graphics) is read as another phone's camera would read it.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PairingQrJobTest : ContactsJob() {
    @Test
    fun j37_myPairingQrAndShortCodeAreShownAfterThePin() {
        val app = SignedInApp(backend, "ANN37", "Ann Shows")
        app.tap("Add contact")
        app.tap("My Identity")
        app.see("Ready to pair")
        // Once ready, the screen issues its first QR on its next once-a-second tick, which hides a
        // PIN prompt opened before; a user looks at the screen for a moment first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        reveal(app, "SHOW QR")
        // A wrong PIN keeps the QR hidden.
        app.probe.typeInDialog("135799")
        app.tapLast("Unlock")
        app.see("Incorrect PIN.")
        assertFalse("My pairing QR" in app.probe.labels())
        app.probe.typeInDialog(SignedInApp.PIN)
        app.tapLast("Unlock")
        app.see("My pairing QR")
        app.see("HIDE")
        // The screen as drawn holds a QR of this phone's pairing payload: its account and the
        // device and key it registered at the backend.
        val view = app.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val pixels = IntArray(screen.width * screen.height).also { screen.getPixels(it, 0, screen.width, 0, 0, screen.width, screen.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(screen.width, screen.height, pixels)))).text
        val shown = (PairingPayloadCodec().validate(read, null) as PairingPayloadValidation.Valid).payload
        val device = backend.db.first("devices") { it.str("user_id") == app.userId }!!
        assertEquals(listOf(app.userId, device.str("id"), device.str("public_key")), listOf(shown.remoteUserId, shown.deviceId, shown.publicEncryptionKey))

        reveal(app, "TRY AGAIN")
        app.probe.typeInDialog(SignedInApp.PIN)
        app.tapLast("Unlock")
        app.await("the short code") { app.probe.labels().any { Regex("^[A-Z2-9]{4}-[A-Z2-9]{4}$").matches(it) } }
        val code = app.probe.labels().first { Regex("^[A-Z2-9]{4}-[A-Z2-9]{4}$").matches(it) }
        assertEquals(app.userId, backend.db.first("pairing_codes") { it.str("code") == code }?.str("user_id"))
        app.close()
    }

    /**
     * Taps [button] until its PIN prompt shows, as a user taps again: the screen hides the prompt
     * whenever the backend's readiness changes, which it does while the screen reconnects on opening.
     */
    private fun reveal(app: SignedInApp, button: String) {
        repeat(6) {
            app.tap(button)
            val until = System.currentTimeMillis() + 5_000
            app.await("the PIN prompt") { "Enter your PIN" in app.probe.labels() || System.currentTimeMillis() > until }
            if ("Enter your PIN" in app.probe.labels()) return
        }
        throw AssertionError("no PIN prompt for $button: ${app.probe.labels()}")
    }
}
