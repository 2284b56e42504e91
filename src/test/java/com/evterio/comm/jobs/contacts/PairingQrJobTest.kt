package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.pairing.PairingPayloadCodec
import com.evterio.comm.domain.model.PairingPayloadValidation
import com.evterio.comm.feature.home.IdentityViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * J37 (show my pairing QR and short code), through the app started from its manifest against the
 * backend stand-in: the identity view model the app's component makes, as the identity screen
 * gets it. Both stay hidden until the app PIN is typed.
 */
@RunWith(AppStartRunner::class)
class PairingQrJobTest : ContactsJob() {
    @Test
    fun j37_myPairingQrAndShortCodeAreShownAfterThePin() {
        val app = SignedInApp(backend, "ANN37", "Ann Shows")
        val identity = app.viewModel<IdentityViewModel>()
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { identity.visibleQrPayload.collect {} }
        scope.launch { identity.visibleShortCode.collect {} }
        scope.launch { identity.qrPayload.collect {} }
        app.await("the pairing identity") { identity.qrPayload.value.isNotBlank() }

        identity.requestQrReveal()
        app.await("the PIN prompt") { identity.qrDisclosure.value.promptVisible }
        // A wrong PIN keeps the QR hidden.
        identity.verifyQrPin("135799")
        app.await("the refusal") { identity.qrDisclosure.value.error == "Incorrect PIN." }
        assertEquals("", identity.visibleQrPayload.value)
        identity.verifyQrPin(SignedInApp.PIN)
        app.await("the QR") { identity.visibleQrPayload.value.isNotBlank() }
        val valid = PairingPayloadCodec().validate(identity.visibleQrPayload.value, currentRemoteUserId = null) as PairingPayloadValidation.Valid
        assertEquals(app.userId, valid.payload.remoteUserId)
        assertEquals(app.callsign, valid.payload.callsign)

        identity.generateCode()
        app.await("the code PIN prompt") { identity.codeDisclosure.value.promptVisible }
        assertNull(identity.visibleShortCode.value)
        identity.verifyCodePin(SignedInApp.PIN)
        app.await("the short code") { identity.visibleShortCode.value != null }
        val code = identity.visibleShortCode.value!!.code
        assertTrue(code, Regex("^[A-Z2-9]{4}-[A-Z2-9]{4}$").matches(code))
        assertEquals(app.userId, backend.db.first("pairing_codes") { it.str("code") == code }?.str("user_id"))
        scope.cancel()
        app.close()
    }
}
