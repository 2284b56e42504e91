/*
 * Checks PairingPayloadCodec end to end: generate turns a local identity, an owner id and an issue
 * time into payload text. validate judges that text against the scanner's id and clock, giving
 * Valid, LegacyLocalOnly or Invalid with a code. The fingerprint is the upper-case hex SHA-256 of
 * the key, so a generated payload carries a matching pair.
 */
package com.evterio.comm.feature.people

import com.evterio.comm.core.pairing.PairingPayloadCodec
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.PairingPayloadValidation
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The pairing payload a phone shows as its QR and another phone validates after scanning.
 */
class PairingPayloadTest {
    private val codec = PairingPayloadCodec()
    private val key = ByteArray(64) { it.toByte() }
    private val fingerprint = MessageDigest.getInstance("SHA-256").digest(key).joinToString("") { "%02X".format(it) }
    private val me = UUID.randomUUID().toString()
    private val identity = LocalIdentity(
        userId = "local", deviceId = UUID.randomUUID().toString(), callsign = "LOCAL", displayName = "Ann",
        deviceName = "phone", installedAt = 0L, publicIdentityKey = Base64.getEncoder().encodeToString(key),
        keyFingerprint = fingerprint, remoteCallsign = "NORTH-STAR",
    )
    private val issued = 1_000_000L

    /**
     * Returns the Invalid code, or null if validation did not fail; the default owner is a fresh
     * random id, so it never equals me.
     */
    private fun code(raw: String, now: Long = issued, owner: String? = UUID.randomUUID().toString()) =
        (codec.validate(raw, owner, now) as? PairingPayloadValidation.Invalid)?.code

    @Test
    fun aGeneratedPayloadValidatesForTenMinutesForSomeoneElse() {
        val raw = codec.generate(identity, me, issued)
        // One millisecond under ten minutes, the last moment still valid; 600,000 is already
        // expired.
        val valid = codec.validate(raw, UUID.randomUUID().toString(), issued + 599_999) as PairingPayloadValidation.Valid
        assertEquals(me, valid.payload.remoteUserId)
        assertEquals("the remote callsign wins over the local one", "NORTH-STAR", valid.payload.callsign)
        assertEquals("SELF_PAIRING", code(raw, owner = me))
        assertEquals("QR_EXPIRED", code(raw, now = issued + 600_000))
        // A clock up to a minute behind still accepts it, more than that does not.
        assertTrue(codec.validate(raw, null, issued - 60_000) is PairingPayloadValidation.Valid)
        assertEquals("QR_EXPIRED", code(raw, now = issued - 60_001))
        // Two payloads never share a nonce.
        assertTrue(codec.parse(raw).pairingNonce != codec.parse(codec.generate(identity, me, issued)).pairingNonce)
    }

    @Test
    fun alteredOrForeignPayloadsAreRejectedWithTheirReason() {
        val raw = codec.generate(identity, me, issued)
        // Reversing the hex changes the fingerprint but not the key, so the two no longer agree.
        assertEquals("QR_FINGERPRINT_MISMATCH", code(raw.replace(fingerprint, fingerprint.reversed())))
        assertEquals("QR_INVALID_UUID", code(raw.replace(me, "not-a-uuid")))
        // An unknown extra field makes the payload malformed rather than being ignored.
        assertEquals("QR_MALFORMED", code(raw.replaceFirst("{", "{\"extra\":1,")))
        assertEquals("QR_UNSUPPORTED", code(raw.replace("\"payloadVersion\":2", "\"payloadVersion\":3")))
        // Padding by the whole limit puts the text over MAX_PAYLOAD_BYTES whatever its own length.
        assertEquals("QR_OVERSIZED", code(raw + " ".repeat(PairingPayloadCodec.MAX_PAYLOAD_BYTES)))
        // Version 1 does not get an Invalid code but a result of its own.
        assertEquals(PairingPayloadValidation.LegacyLocalOnly, codec.validate("""{"payloadVersion":1}""", null, issued))
        // Lower-case hex in the fingerprint is the same fingerprint.
        assertTrue(codec.validate(raw.replace(fingerprint, fingerprint.lowercase()), null, issued) is PairingPayloadValidation.Valid)
    }
}
