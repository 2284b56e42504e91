package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.feature.home.ContactDevicesViewModel
import com.evterio.comm.feature.people.PeopleViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * J65 (verify a contact's devices), through the app started from its manifest against the backend
 * stand-in: the contact-devices view model with the route's remoteUserId argument, as the
 * `contactDevices/{remoteUserId}` destination gets it; the verdict is read in the stand-in's rows.
 */
@RunWith(AppStartRunner::class)
class ContactDevicesJobTest : ContactsJob() {
    @Test
    fun j65_aContactsDeviceIsVerifiedAndBlocked() {
        val cal = Person(backend, "CAL65", "Cal Devices")
        val app = SignedInApp(backend, "ANN65", "Ann Verifier")
        backend.trustEachOther(app.userId, cal.id)
        val people = app.viewModel<PeopleViewModel>()
        people.retry()
        val devices = app.viewModel<ContactDevicesViewModel>("remoteUserId" to cal.id)
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { devices.devices.collect {} }
        app.await("Cal's device") { devices.devices.value.any { it.id == cal.deviceId } }

        // Only trusted, blocked or revoked can be set; anything else is refused before it is sent.
        devices.status(cal.deviceId, TrustStatus.Pending)
        app.await("the refusal") { devices.message.value == "Unsupported device trust state" }
        assertNull(trust(app.userId, cal.deviceId))

        devices.status(cal.deviceId, TrustStatus.Trusted)
        app.await("the verification") { trust(app.userId, cal.deviceId) == "trusted" }
        app.await("the notice") { devices.message.value == "Updated" }
        devices.status(cal.deviceId, TrustStatus.Blocked)
        app.await("the block") { trust(app.userId, cal.deviceId) == "blocked" }
        app.await("the blocked device on screen") {
            devices.devices.value.single { it.id == cal.deviceId }.trustStatus == TrustStatus.Blocked
        }
        assertEquals("Cal Devices's phone", devices.devices.value.single { it.id == cal.deviceId }.name)
        scope.cancel()
        app.close()
    }

    private fun trust(owner: String, device: String) =
        backend.db.first("contact_device_trust") { it.str("owner_user_id") == owner && it.str("device_id") == device }?.str("status")
}
