package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.feature.home.ContactDevicesViewModel
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * Verifying a contact's devices, through the app started from its manifest against the backend
 * stand-in: from the chat list's add-contact button to the People list, the contact's DETAILS and
 * DEVICES, where Verify shows the device's key fingerprint and Trust records the verdict, read in
 * the stand-in's rows.
 */
@RunWith(AppStartRunner::class)
class ContactDevicesJobTest : ContactsJob() {
    @Test
    fun j65_aContactsDeviceIsVerifiedAndBlocked() {
        val cal = Person(backend, "CAL65", "Cal Devices")
        val app = SignedInApp(backend, "ANN65", "Ann Verifier")
        backend.trustEachOther(app.userId, cal.id)
        app.tap("Add contact")
        app.tap("Cal Devices")
        app.tap("DETAILS")
        app.tap("DEVICES")
        app.see("CONTACT DEVICES")

        // Cancelling the check leaves the device as it was.
        app.tap("Verify")
        app.see(cal.fingerprint.chunked(4).joinToString(":"))
        app.tap("Cancel")
        assertNull(trust(app.userId, cal.deviceId))

        app.tap("Verify")
        app.tap("Trust")
        app.see("Updated")
        app.await("the verification") { trust(app.userId, cal.deviceId) == "trusted" }

        // The screen offers no block and no other state: the view model is asked as such a control would.
        val devices = app.viewModel<ContactDevicesViewModel>("remoteUserId" to cal.id)
        devices.status(cal.deviceId, TrustStatus.Pending)
        app.await("the refusal") { devices.message.value == "Unsupported device trust state" }
        devices.status(cal.deviceId, TrustStatus.Blocked)
        app.await("the block") { trust(app.userId, cal.deviceId) == "blocked" }
        app.close()
    }

    private fun trust(owner: String, device: String) =
        backend.db.first("contact_device_trust") { it.str("owner_user_id") == owner && it.str("device_id") == device }?.str("status")
}
