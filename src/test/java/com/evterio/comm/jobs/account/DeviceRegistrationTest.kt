package com.evterio.comm.jobs.account

import com.evterio.comm.jobs.goOnline
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.backend.str

/**
 * With no account the app registers nothing; once signed up and unlocked (the Chats tab
 * reconnects the backend) it syncs its profile (made from this phone's identity when the account
 * has none) and registers this phone with its public key (the key envelopes of messages are made
 * for it); the backend keeps the device as trusted, the local identity is marked registered for
 * that account, and Settings' DEVICES shows this phone.
 */
class DeviceRegistrationTest : AccountAppFixture() {
    @Test
    fun thisPhoneAndItsKeyAreRegistered() {
        application.goOnline()
        launch()
        waitFor("the account screen") { onAccountScreen() }
        val identities = application.localIdentityManager
        // Signed out, the foreground start finds no account and leaves the phone unregistered.
        assertTrue(backend.db.select("devices") { true }.isEmpty())
        assertFalse(runBlocking { identities.identity.first() }?.remoteDeviceRegistered == true)

        val userId = signUpAndUnlock("device.user@mail.example", "DEVICE1", "Device User")
        waitFor("this phone registered") { runBlocking { identities.identity.first() }?.remoteDeviceRegistered == true }

        val identity = runBlocking { identities.identity.filterNotNull().first() }
        val row = backend.db.first("devices") { it.str("id") == identity.deviceId }
            ?: throw AssertionError("this phone is not on the backend")
        assertEquals(userId, row.str("user_id"))
        assertTrue(identity.publicIdentityKey.isNotBlank())
        assertEquals(identity.publicIdentityKey, row.str("public_key"))
        assertEquals(identity.keyFingerprint, row.str("key_fingerprint"))
        assertEquals("trusted", row.str("trust_status"))
        assertEquals(userId, identity.remoteUserId)
        assertTrue(identity.remoteProfileSynced)

        val profile = backend.db.first("profiles") { it.str("id") == userId } ?: throw AssertionError("no profile row")
        // The profile the app synced before registering: this phone's callsign and name.
        assertEquals(identity.remoteCallsign, profile.str("callsign"))
        assertEquals(identity.displayName, profile.str("display_name"))
        assertTrue(backend.requests.any { "/rest/v1/rpc/list_visible_devices_v4 -> 200" in it })
        // Settings' DEVICES lists this phone as the account's.
        openSettings("DEVICES")
        waitForLabel("${identity.deviceId} (this phone)")
        controller.pause().stop().destroy()
    }
}
