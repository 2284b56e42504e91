package com.evterio.comm.jobs.account

import androidx.lifecycle.ViewModelProvider
import com.evterio.comm.feature.home.MyDevicesViewModel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.backend.obj
import standin.backend.str
import standin.backend.uuid

/**
 * J64: my devices (Settings' DEVICES, route `devices`). The screen lists this phone and the
 * account's older phone; this phone is renamed there (a blank name is refused) on the backend
 * and in its identity. The older phone is revoked and then removed (the screen offers no buttons
 * for these; the screen's view model is called as they would call it): removing before revoking
 * is refused, the current phone cannot revoke itself, and the removed phone leaves the backend
 * and the list.
 */
class MyDevicesTest : AccountAppFixture() {
    @Test
    fun renameRevokeAndRemove() {
        goOnline()
        launch(opening("devices"))
        waitFor("the account screen") { onAccountScreen() }
        runBlocking { auth.ensureAuthenticated() }
        val userId = signUp("devices.user@mail.example", callsign = "DEVICES1", name = "Devices User")
        // The account's older phone, registered before this one.
        val other = uuid()
        backend.db.insert("devices", obj(
            "id" to other, "user_id" to userId, "device_name" to "Old phone", "device_model" to "Old phone",
            "public_key" to "b2xkLXBob25lLWtleQ", "key_fingerprint" to "old-fingerprint",
            "key_algorithm" to "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM", "key_version" to 1, "trust_status" to "trusted",
        ))
        waitFor("the unlock gate") { onUnlockScreen() }
        typePin("565656")
        waitForLabel("MY DEVICES")
        // Back in the foreground the app reconnects: it registers this phone and learns the account's devices.
        leaveAndReturn()
        waitFor("the lock") { onUnlockScreen() }
        typePin("565656")
        waitForLabel("MY DEVICES")
        val identities = application.localIdentityManager
        waitFor("this phone registered") { runBlocking { identities.identity.first() }?.remoteDeviceRegistered == true }
        val self = runBlocking { identities.identity.filterNotNull().first() }
        waitForLabel("${self.deviceId} (this phone)")
        waitForLabel(other)

        tapLast("Rename")
        waitForLabel("Rename current")
        tapLast("Save")
        waitForLabel("Enter a device name")
        tapLast("Rename")
        typeInDialog("  Field phone  ")
        tapLast("Save")
        waitForLabel("Updated")
        assertEquals("Field phone", backend.db.first("devices") { it.str("id") == self.deviceId }?.str("device_name"))
        assertEquals("Field phone", runBlocking { identities.identity.filterNotNull().first() }.deviceName)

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
        assertEquals(null, backend.db.first("devices") { it.str("id") == other })
        waitFor("the phone gone from the list") { other !in labels() }
        controller.pause().stop().destroy()
    }
}
