package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.pairing.PairingPayloadCodec
import com.evterio.comm.domain.model.LocalIdentity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.concurrent.thread
import standin.backend.str
import standin.device.QrCameraStandIn

/**
 * Pairing by QR scan, through the app started from its manifest against the backend stand-in:
 * from the chat list's add-contact button to the People screen's SCAN QR, on the scan screen,
 * where the camera and ML Kit are the device stand-in QrCameraStandIn (stubs/backend/standin/
 * device), held up to the QR another phone shows. Robolectric has no camera, so the camera is
 * not allowed and the screen keeps its camera card while the stand-in reads the QR. The other
 * phone accepts at the stand-in while the scan screen waits for it.
 */
@RunWith(AppStartRunner::class)
class ScanQrJobTest : ContactsJob() {
    @Test
    fun j36_scanningAnotherPhonesQrSendsThePairingRequest() {
        val hal = Person(backend, "HAL36", "Hal Shows QR")
        val app = SignedInApp(backend, "ANN36", "Ann Scans")
        // What Hal's identity screen shows: his public pairing payload, made by the app's codec.
        val halsQr = PairingPayloadCodec().generate(
            LocalIdentity(hal.id, hal.deviceId, hal.callsign, hal.name, "Hal's phone", 0L, hal.publicKey, hal.fingerprint),
            hal.id,
        )
        app.tap("Add contact")
        app.tap("SCAN QR")
        app.await("the scan screen") { "SCAN ANONINCOG QR" in app.probe.labels() }

        // Any other QR code is not taken for a pairing QR.
        QrCameraStandIn.show(app.activity, "https://example.com/menu")
        app.await("the refusal") { "SCAN AGAIN" in app.probe.labels() }
        assertNull(backend.request(app.userId, hal.id))
        app.tap("SCAN AGAIN")

        QrCameraStandIn.show(app.activity, halsQr)
        app.await("the confirmation") { "SEND PAIRING REQUEST?" in app.probe.labels() }
        assertTrue("Hal Shows QR" in app.probe.labels())
        // Hal's phone: he accepts the request as soon as it reaches him, while this phone waits.
        val halAccepts = thread {
            repeat(12_000) { if (backend.request(app.userId, hal.id) == null) Thread.sleep(5) }
            backend.request(app.userId, hal.id)?.let { hal.rpc("accept_pairing_request_v2", "request_id" to it.str("id")) }
        }
        app.tap("SEND")
        halAccepts.join()
        assertEquals(app.userId, backend.request(app.userId, hal.id)?.str("requester_user_id"))
        // The scan screen sees the pairing finish.
        app.await("the paired notice") { app.probe.labels().any { it.startsWith("Paired with Hal Shows QR") } }
        assertTrue("OPEN CONTACTS" in app.probe.labels())
        assertEquals("trusted", backend.hub(hal.id, app.userId)?.str("trust_status"))
        app.close()
    }
}
