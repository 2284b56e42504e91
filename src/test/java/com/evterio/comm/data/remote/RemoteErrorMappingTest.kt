/*
 * Exercises the layer that turns remote errors into RemoteResult.Failure values: safeRemote around
 * a block, SafeRemoteErrorMapper's message rules and sanitize, and PairingRemoteErrorMapper. It
 * also covers two device checks: confirmed for a DeviceReadRow, and
 * DeviceRegistrationConfirmationContract for raw JSON. Each failure's code, stage, retryable flag
 * and message are the parts that callers act on.
 */
package com.evterio.comm.data.remote

import android.app.Application
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.repository.RemoteResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What a remote failure becomes decides whether a job retries, gives up or shows the user text. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteErrorMappingTest {
    /**
     * Wraps a message in an IllegalStateException and maps it under the stage name STAGE.
     */
    private fun map(message: String) = SafeRemoteErrorMapper.map("STAGE", IllegalStateException(message))

    @Test fun `safeRemote passes results through and turns a throw into a safe failure for its stage`() = runBlocking {
        // A Success passes through unchanged, and a Failure returned by the block comes back as
        // the very same instance.
        assertEquals(RemoteResult.Success(1), safeRemote("STAGE") { RemoteResult.Success(1) })
        val refused = RemoteResult.Failure("REFUSED", "no", false)
        assertSame(refused, safeRemote<Int>("STAGE") { refused })
        // A thrown JWT error becomes a retryable SESSION_EXPIRED. It takes the stage name passed
        // to safeRemote, and the host is stripped from the message.
        val thrown = safeRemote<Int>("MESSAGE_SEND_FAILED") {
            throw IllegalStateException("JWT expired for https://project.supabase.co/rest/v1")
        } as RemoteResult.Failure
        assertEquals(listOf("SESSION_EXPIRED", "MESSAGE_SEND_FAILED"), listOf(thrown.code, thrown.stage))
        assertTrue(thrown.retryable)
        assertFalse(thrown.message.contains("supabase.co"))
    }

    @Test fun `server errors map to codes in rule order, each with its retry decision`() {
        // Order matters here. The first line holds both the callsign constraint and 23505, and it
        // must reach DUPLICATE_CALLSIGN before the general UNIQUE_CONFLICT. The two 503 lines
        // differ only in their text, where "timeout" gives NETWORK_UNAVAILABLE. Each expected pair
        // is the code followed by the retryable flag.
        val cases = listOf(
            "duplicate key value violates unique constraint \"profiles_callsign_key\" 23505" to ("DUPLICATE_CALLSIGN" to false),
            "duplicate key value violates unique constraint 23505" to ("UNIQUE_CONFLICT" to false),
            "newer session active" to ("SESSION_REPLACED" to false),
            "insert violates foreign key constraint 23503" to ("FOREIGN_KEY" to false),
            "Could not find the function public.x_v4 in the schema cache PGRST202" to ("RPC_MISSING" to true),
            "new row violates row-level security policy" to ("RLS_DENIED" to false),
            "trusted sender device required" to ("DEVICE_REGISTRATION_REQUIRED" to true),
            "Request timeout statusCode=503" to ("NETWORK_UNAVAILABLE" to true),
            "Service Unavailable statusCode=503" to ("SERVER_ERROR" to true),
            "http 401" to ("SESSION_EXPIRED" to true),
            "something odd" to ("REMOTE_REJECTED" to false),
        )
        cases.forEach { (message, expected) ->
            val failure = map(message)
            // The input message labels each assertion, so a failing case names itself.
            assertEquals(message, expected, failure.code to failure.retryable)
            assertEquals(message, "STAGE", failure.stage)
        }
        // The PostgREST code and the HTTP status are pulled out of the message text as separate
        // fields.
        val rpc = map("Could not find the function public.x_v4 in the schema cache PGRST202")
        assertEquals("PGRST202", rpc.postgrestCode)
        assertEquals(503, map("Service Unavailable statusCode=503").httpStatus)
    }

    @Test fun `sanitize hides bodies, tokens, keys and urls, and keeps one short line`() {
        // A body that starts with JSON, even after leading spaces, is replaced entirely by generic
        // text.
        assertEquals("Remote service error", SafeRemoteErrorMapper.sanitize("""  {"message":"raw"}"""))
        // The bearer token, the URL, the apikey value and the line break are all removed. A
        // 500-character text is capped at 240.
        val text = SafeRemoteErrorMapper.sanitize("Bearer eyJhbGciOi.x.y\nfrom https://host/a?b apikey=sb_publishable_42")
        listOf("eyJ", "https://", "sb_publishable", "\n").forEach { assertFalse(it, it in text) }
        assertEquals(240, SafeRemoteErrorMapper.sanitize("x".repeat(500)).length)
    }

    @Test fun `pairing errors read the whole cause chain and fall back to the general mapper`() {
        // The rate-limit text appears only on the cause, so the pairing mapper has to read past
        // the outer message.
        val limited = PairingRemoteErrorMapper.map("PAIRING_CODE_CREATE", RuntimeException("rpc failed", IllegalStateException("Pairing code rate limit")))
        assertEquals(listOf("PAIRING_CODE_RATE_LIMIT", "RATE_LIMIT"), listOf(limited.code, limited.category))
        assertFalse(limited.retryable)
        // Text the pairing rules do not claim falls back to the general rules, which turn
        // "permission denied" into RLS_DENIED.
        assertTrue(PairingRemoteErrorMapper.map("PAIRING_ACCEPT", RuntimeException("registered device required")).retryable)
        assertEquals("RLS_DENIED", PairingRemoteErrorMapper.map("PAIRING_ACCEPT", RuntimeException("permission denied")).code)
    }

    @Test fun `a device row is confirmed only for the requested device and owner with a public key`() {
        // The blocked trust status is passed through, not rejected. The algorithm and key version
        // 1 are filled in even though the row is built without them.
        val row = DeviceReadRow(id = "d1", userId = "u1", publicKey = "pk", trustStatus = "blocked")
        val ok = (confirmed(row, "d1", "u1") as RemoteResult.Success).value
        assertEquals(listOf("pk", "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM", "blocked"), listOf(ok.publicKey, ok.keyAlgorithm, ok.trustStatus))
        assertEquals(1, ok.keyVersion)
        assertEquals("DEVICE_IDENTITY_MISMATCH", (confirmed(row, "d2", "u1") as RemoteResult.Failure).code)
        assertEquals("DEVICE_IDENTITY_MISMATCH", (confirmed(row, "d1", "u2") as RemoteResult.Failure).code)
        // A null id does not match an empty requested id.
        assertEquals("DEVICE_IDENTITY_MISMATCH", (confirmed(row.copy(id = null), "", "u1") as RemoteResult.Failure).code)
        // A blank public key fails as MISSING_DEVICE_KEY, even when the id and owner match.
        assertEquals("MISSING_DEVICE_KEY", (confirmed(row.copy(publicKey = " "), "d1", "u1") as RemoteResult.Failure).code)
    }

    @Test fun `own device confirmation needs exactly one matching, live row`() {
        val identity = LocalIdentity("u1", "d1", "nova", "Nova", "Pixel", 0L, "pk", "fp")
        // The requested device d1 and owner u1 are checked against the raw rows, and local
        // identity supplies the fields the rows lack.
        fun check(raw: String) = DeviceRegistrationConfirmationContract.decodeAndValidate(raw, "d1", "u1", identity)
        fun code(raw: String) = (check(raw) as RemoteResult.Failure).code
        // key_version arrives as the string "2" and decodes to 2. The device name and fingerprint
        // come from the local identity.
        val live = """{"id":"d1","user_id":"u1","trust_status":"trusted","key_version":"2"}"""
        val device = (check("[$live]") as RemoteResult.Success).value
        assertEquals(listOf("Pixel", "fp", "trusted"), listOf(device.deviceName, device.keyFingerprint, device.trustStatus))
        assertEquals(2, device.keyVersion)
        assertEquals("DEVICE_NOT_FOUND", code("[]"))
        // Two matching rows give DUPLICATE_DEVICE. A bare object, not an array, is still read as a
        // row, since it yields a mismatch rather than a serialization failure.
        assertEquals("DUPLICATE_DEVICE", code("[$live,$live]"))
        assertEquals("DEVICE_IDENTITY_MISMATCH", code("""{"id":"d1","user_id":"u2"}"""))
        // revoked_at wins over removed_at when both are set.
        assertEquals("DEVICE_REVOKED", code("""{"id":"d1","user_id":"u1","revoked_at":"2024-01-01T00:00:00Z","removed_at":"x"}"""))
        assertEquals("DEVICE_REMOVED", code("""{"id":"d1","user_id":"u1","removed_at":"2024-01-01T00:00:00Z"}"""))
        // A capitalised "Blocked" still counts as blocked.
        assertEquals("DEVICE_BLOCKED", code("""{"id":"d1","user_id":"u1","trust_status":"Blocked"}"""))
        // A bare number is neither a row nor an array, so it fails as SERIALIZATION.
        assertEquals("SERIALIZATION", code("42"))
    }
}
