/*
 * Builds and checks the JSON text of an in-range pairing QR code. generate fills an
 * InRangePairingPayloadV2 from the local identity, adds a fresh 32-byte random nonce and a
 * ten-minute expiry, then serializes it. validate runs scanned text through ordered checks: size,
 * version, parse, UUIDs, self-pairing, time window, key algorithm, key bytes, fingerprint and
 * nonce. It returns the first failure as Invalid with a code, LegacyLocalOnly for version 1, or
 * Valid holding the parsed payload. The Json configuration and one SecureRandom are the only state
 * shared between calls.
 */
package com.evterio.comm.core.pairing

import com.evterio.comm.domain.model.InRangePairingPayloadV2
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.PairingPayloadValidation
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * InRange pairing QR v2 codec.
 *
 * The payload contains only public identity material and a one-time nonce.
 */
@Singleton
class PairingPayloadCodec @Inject constructor() {
    /**
     * Because ignoreUnknownKeys is false, any extra field throws SerializationException, which
     * validate reports as QR_MALFORMED. Because encodeDefaults is true, properties left at their
     * default values are still written into the generated JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = false
        encodeDefaults = true
    }

    private val random = SecureRandom()

    /**
     * remoteCallsign wins over callsign whenever it is non-null. With now = 1_000_000, expiresAt
     * is 1_600_000. The 32 nonce bytes encode to 43 URL-safe characters, which clears the 16-byte
     * minimum in validate.
     */
    fun generate(identity: LocalIdentity, remoteUserId: String, now: Long = System.currentTimeMillis()): String {
        val nonceBytes = ByteArray(32).also(random::nextBytes)
        return json.encodeToString(
            InRangePairingPayloadV2.serializer(),
            InRangePairingPayloadV2(
                remoteUserId = remoteUserId,
                deviceId = identity.deviceId,
                callsign = identity.remoteCallsign ?: identity.callsign,
                displayName = identity.displayName,
                publicEncryptionKey = identity.publicIdentityKey,
                keyFingerprint = identity.keyFingerprint,
                issuedAt = now,
                expiresAt = now + QR_VALIDITY_MS,
                pairingNonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes),
            ),
        )
    }

    /**
     * Throws on malformed or unexpected JSON. Callers other than validate must catch the exception
     * themselves.
     */
    fun parse(raw: String): InRangePairingPayloadV2 = json.decodeFromString(raw)

    fun validate(
        raw: String,
        currentRemoteUserId: String?,
        now: Long = System.currentTimeMillis(),
    ): PairingPayloadValidation {
        // Measures UTF-8 bytes, not characters. For example, 5000 characters that take 3 bytes
        // each come to 15000 bytes and are rejected against the 12288-byte limit.
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_PAYLOAD_BYTES) {
            return invalid(code = "QR_OVERSIZED", reason = "Pairing QR is suspiciously large")
        }

        // Reads payloadVersion without a full decode, so a version-1 payload is not reported as
        // malformed against the V2 shape. Non-JSON text, a non-object root, or a missing or
        // non-numeric version all give null and end in QR_UNSUPPORTED.
        val version = runCatching { json.parseToJsonElement(raw).jsonObject["payloadVersion"]?.jsonPrimitive?.content?.toIntOrNull() }.getOrNull()
        if (version == 1) return PairingPayloadValidation.LegacyLocalOnly
        if (version != 2) return invalid(code = "QR_UNSUPPORTED", reason = "Unsupported pairing QR version")

        val payload = try {
            parse(raw)
        } catch (_: SerializationException) {
            return invalid(code = "QR_MALFORMED", reason = "Pairing QR is malformed")
        } catch (_: Throwable) {
            return invalid(code = "QR_MALFORMED", reason = "Pairing QR is malformed")
        }

        if (!payload.remoteUserId.isUuid() || !payload.deviceId.isUuid()) {
            return invalid(code = "QR_INVALID_UUID", reason = "Pairing QR contains an invalid identity")
        }
        // A null currentRemoteUserId never matches, because the payload id has already passed the
        // UUID check.
        if (payload.remoteUserId == currentRemoteUserId) {
            return invalid(code = "SELF_PAIRING", reason = "You cannot pair this installation with itself")
        }
        // Both failures share one code. With now = 1_000_000, an expiresAt of 1_000_000 is
        // rejected. An issuedAt of up to 1_060_000 is accepted, and 1_060_001 is rejected.
        if (payload.expiresAt <= now || payload.issuedAt > now + CLOCK_SKEW_MS) {
            return invalid(code = "QR_EXPIRED", reason = "This pairing QR has expired")
        }
        if (payload.keyAlgorithm != "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM" || payload.keyVersion != 1) {
            return invalid(code = "QR_KEY_UNSUPPORTED", reason = "Unsupported encryption key algorithm")
        }

        // Uses standard Base64, unlike the URL-safe nonce. On a decode failure, the return inside
        // getOrElse exits validate.
        val publicKeyBytes = runCatching { Base64.getDecoder().decode(payload.publicEncryptionKey) }
            .getOrElse { return invalid(code = "QR_PUBLIC_KEY_INVALID", reason = "Pairing QR contains an invalid public key") }
        if (publicKeyBytes.size !in 50..8192) {
            return invalid(code = "QR_PUBLIC_KEY_INVALID", reason = "Pairing QR contains an invalid public key")
        }
        // The fingerprint is SHA-256 of the decoded key as 64 uppercase hex characters. Because
        // the declared value is uppercased with Locale.ROOT, lowercase hex also matches. Strings
        // of different lengths are never equal.
        val computedFingerprint = MessageDigest.getInstance("SHA-256").digest(publicKeyBytes).joinToString(separator = "") { byte -> "%02X".format(byte) }
        val declaredFingerprint = payload.keyFingerprint.uppercase(Locale.ROOT)
        if (!MessageDigest.isEqual(computedFingerprint.toByteArray(Charsets.UTF_8), declaredFingerprint.toByteArray(Charsets.UTF_8))) {
            return invalid(code = "QR_FINGERPRINT_MISMATCH", reason = "Public-key fingerprint does not match")
        }

        // An undecodable nonce becomes an empty array, so it fails the length check below with the
        // same code. Only 16 bytes are required here, while generate produces 32.
        val nonceBytes = runCatching { Base64.getUrlDecoder().decode(payload.pairingNonce) }.getOrDefault(ByteArray(0))
        if (nonceBytes.size < 16) {
            return invalid(code = "QR_NONCE_INVALID", reason = "Pairing QR nonce is invalid")
        }
        return PairingPayloadValidation.Valid(payload)
    }

    private fun String.isUuid(): Boolean = runCatching { UUID.fromString(this) }.isSuccess
    private fun invalid(code: String, reason: String): PairingPayloadValidation.Invalid = PairingPayloadValidation.Invalid(code, reason)

    companion object {
        const val QR_VALIDITY_MS = 10 * 60 * 1000L
        const val CLOCK_SKEW_MS = 60 * 1000L
        const val MAX_PAYLOAD_BYTES = 12 * 1024
    }
}
