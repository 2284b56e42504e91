package com.evterio.comm.jobs.account

import androidx.lifecycle.ViewModelProvider
import com.evterio.comm.feature.home.MyDevicesViewModel
import com.evterio.comm.jobs.goOnline
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.backend.obj
import standin.backend.str
import standin.backend.uuid

/**
 * My devices (Settings' DEVICES row). The screen lists this phone and the account's older
 * phone; this phone is renamed there (a blank name is refused) on the backend and in its
 * identity. The older phone is revoked and then removed (the screen offers no buttons for these;
 * a view model of the screen's class is called as they would call it):
 * removing before revoking is refused, the current phone cannot revoke itself, and the removed
 * phone leaves the backend and the list.
 */
class MyDevicesTest : AccountAppFixture() {
    @Test
    fun renameRevokeAndRemove() {
        application.goOnline()
        launch()
        waitFor("the account screen") { onAccountScreen() }
        val userId = signUpAndUnlock("devices.user@mail.example", callsign = "DEVICES1", name = "Devices User", pin = "565656")
        // The account's older phone, registered before this one.
        val other = uuid()
        backend.db.insert("devices", obj(
            "id" to other, "user_id" to userId, "device_name" to "Old phone", "device_model" to "Old phone",
            "public_key" to "b2xkLXBob25lLWtleQ", "key_fingerprint" to "old-fingerprint",
            "key_algorithm" to "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM", "key_version" to 1, "trust_status" to "trusted",
        ))
        // The Chats tab reconnects the backend, which registers this phone.
        val identities = application.localIdentityManager
        waitFor("this phone registered") { runBlocking { identities.identity.first() }?.remoteDeviceRegistered == true }
        val self = runBlocking { identities.identity.filterNotNull().first() }

        openSettings("DEVICES")
        waitForLabel("MY DEVICES")
        waitForLabel("${self.deviceId} (this phone)")
        waitForLabel(other)

        probe.tapLast("Rename")
        waitForLabel("Rename current")
        probe.tapLast("Save")
        waitForLabel("Enter a device name")
        probe.tapLast("Rename")
        probe.typeInDialog("  Field phone  ")
        probe.tapLast("Save")
        waitForLabel("Updated")
        assertEquals("Field phone", backend.db.first("devices") { it.str("id") == self.deviceId }?.str("device_name"))
        assertEquals("Field phone", runBlocking { identities.identity.filterNotNull().first() }.deviceName)

        // A view model of the screen's class, over the same repository (the screen's own is held by its back-stack entry).
        val model = ViewModelProvider(activity)[MyDevicesViewModel::class.java]
        model.remove(other)
        waitFor("the refused removal") { model.message.value == "Revoke the device before removing it" }
        model.revoke(self.deviceId)
        waitFor("the refused self-revoke") { model.message.value == "The current device cannot revoke itself" }
        assertEquals("trusted", backend.db.first("devices") { it.str("id") == self.deviceId }?.str("trust_status"))

        model.revoke(other)
        waitFor("the revoked phone") { backend.db.first("devices") { it.str("id") == other }?.str("trust_status") == "revoked" }
        waitFor("the revoke confirmed") { model.message.value == "Updated" }
        model.message.value = null
        model.remove(other)
        waitFor("the removal confirmed") { model.message.value == "Updated" }
        waitFor("the phone gone from the list") { other !in labels() }
        assertEquals(null, backend.db.first("devices") { it.str("id") == other })
        controller.pause().stop().destroy()
    }
}
