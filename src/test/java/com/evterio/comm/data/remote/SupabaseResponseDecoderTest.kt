/*
 * Tests for how SupabaseResponseDecoder turns raw backend text into typed results: RPC replies,
 * row lists, single rows, device rows, single values and diagnostic metadata. Each test passes a
 * literal JSON string to the decoder and unwraps the result with value(). A Failure is checked for
 * its empty flag, which separates "nothing came back" from "something unreadable came back".
 * toRemoteFailure turns either kind into a RemoteResult.Failure. The decoder is used as an object
 * and is not constructed, so the tests share no per-test state.
 */
package com.evterio.comm.data.remote

import android.app.Application
import com.evterio.comm.domain.repository.RemoteResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Every data source reads the backend through these shapes, so each rule here is a contract. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupabaseResponseDecoderTest {
    private val decoder = SupabaseResponseDecoder

    /**
     * Operation defaults to rpc.create_thing_v1 and emptyOk to false, so only tests that depend on
     * the call name or on an empty reply override them; the name matters because empty objects and
     * bare text are read differently per call.
     */
    private fun contract(raw: String, operation: String = "rpc.create_thing_v1", emptyOk: Boolean = false) =
        decoder.rpcContract(raw, operation, emptyOk)

    /**
     * The cast makes a decoder Failure end the test with a ClassCastException at this point,
     * instead of letting it reach an assertion.
     */
    private fun <T> SupabaseDecoded<T>.value(): T = (this as SupabaseDecoded.Value).value

    /**
     * Order checked: an explicit success false wins even though the reply also carries an id; with
     * no flag, ok, request_id or pairing_code each count as success; error, or status failed,
     * count as failure; for reject_pairing_request an empty object is success but a lone message
     * is not.
     */
    @Test fun `rpc contract success - explicit flag first, then any payload field, reject calls accept silence`() {
        val refused = contract("""{"success":false,"id":"x","code":"NOPE","message":"denied"}""").value()
        assertFalse(refused.success)
        assertEquals("NOPE", refused.code)
        assertEquals("denied", refused.message)
        assertTrue(contract("""{"ok":true}""").value().success)
        assertTrue(contract("""{"request_id":"r1"}""").value().success)
        assertTrue(contract("""{"pairing_code":"A-7K2"}""").value().success)
        assertFalse(contract("""{"error":"boom"}""").value().success)
        assertFalse(contract("""{"status":"failed"}""").value().success)
        assertTrue(contract("""{}""", "rpc.reject_pairing_request").value().success)
        assertFalse(contract("""{"message":"not yours"}""", "rpc.reject_pairing_request").value().success)
    }

    /**
     * Wrappers opened here: a data object, a one-element array holding an object keyed
     * create_thing_v1 (the operation after rpc.), and a string whose text is itself a JSON object;
     * the last case shows that a row with its own id keeps it rather than descending into its data
     * column.
     */
    @Test fun `rpc contract opens wrappers and JSON-in-string, but keeps real rows that carry a data column`() {
        assertEquals("a", contract("""{"data":{"id":"a"}}""").value().id)
        assertEquals("c", contract("""[{"create_thing_v1":{"conversation_id":"c"}}]""").value().conversationId)
        // After Kotlin and JSON unescaping, the reply is a JSON string whose content is
        // {"id":"q"}.
        assertEquals("q", contract("\"{\\\"id\\\":\\\"q\\\"}\"").value().id)
        assertEquals("row", contract("""{"id":"row","data":{"id":"inner"}}""").value().id)
    }

    /**
     * A bare true or a one-element [false] is the success value itself; a UUID fills id, requestId
     * and conversationId at once; other text becomes code for create_short_pairing_code_v2 and
     * callsign for update_my_callsign, and the text "null" under the default call is a Failure.
     */
    @Test fun `rpc contract scalars - booleans are the result, a UUID is every id, other text depends on the call`() {
        assertTrue(contract("true").value().success)
        assertFalse(contract("[false]").value().success)
        val uuid = "3f1e2d4c-5b6a-4978-8a1b-2c3d4e5f6a7b"
        val byId = contract("\"$uuid\"").value()
        assertEquals(listOf(uuid, uuid, uuid), listOf(byId.id, byId.requestId, byId.conversationId))
        assertEquals("A-7K2", contract("\"A-7K2\"", "rpc.create_short_pairing_code_v2").value().code)
        assertEquals("nova", contract("\"nova\"", "rpc.update_my_callsign").value().callsign)
        assertTrue(contract("\"null\"") is SupabaseDecoded.Failure)
    }

    /**
     * "", null and [] are each a Failure marked empty by default; with emptyOk true the same three
     * replies decode to a successful contract.
     */
    @Test fun `an empty reply is an empty failure unless the call expects nothing back`() {
        listOf("", "null", "[]").forEach { raw ->
            assertTrue(raw, (contract(raw) as SupabaseDecoded.Failure).empty)
            assertTrue(raw, contract(raw, emptyOk = true).value().success)
        }
    }

    /**
     * A bare object is read as a one-row list and null as zero rows, while a number is a non-empty
     * Failure; keyVersion comes out as 1 when key_version is absent, and a second row lacking
     * device_id and encrypted_key fails the whole list instead of being dropped.
     */
    @Test fun `rows treat an object as one row and null as none, and one bad row fails the batch`() {
        val row = """{"message_id":"m","device_id":"d","encrypted_key":"k"}"""
        assertEquals(listOf("m"), decoder.rows<MessageEnvelopeRow>(row, "envelopes").value().map { it.messageId })
        assertEquals(1, decoder.rows<MessageEnvelopeRow>("[$row]", "envelopes").value().single().keyVersion)
        assertTrue(decoder.rows<MessageEnvelopeRow>("null", "envelopes").value().isEmpty())
        assertFalse((decoder.rows<MessageEnvelopeRow>("5", "envelopes") as SupabaseDecoded.Failure).empty)
        assertTrue(decoder.rows<MessageEnvelopeRow>("""[$row,{"message_id":"m2"}]""", "envelopes") is SupabaseDecoded.Failure)
    }

    /**
     * A single row is returned with key_version 2 read through; [] is an empty Failure, but two
     * rows is a Failure that is not empty, so callers can tell a missing row from an ambiguous
     * one.
     */
    @Test fun `one needs exactly one row, and only zero rows counts as empty`() {
        val row = """{"message_id":"m","device_id":"d","encrypted_key":"k","key_version":2}"""
        assertEquals(2, decoder.one<MessageEnvelopeRow>("[$row]", "envelope").value().keyVersion)
        assertTrue((decoder.one<MessageEnvelopeRow>("[]", "envelope") as SupabaseDecoded.Failure).empty)
        assertFalse((decoder.one<MessageEnvelopeRow>("[$row,$row]", "envelope") as SupabaseDecoded.Failure).empty)
    }

    /**
     * The id is whitespace only, so device_id supplies it; version arrives as the string "3" and
     * is read as 3; columns absent from the reply come out null. A list holding a bare string
     * beside an object fails as a whole.
     */
    @Test fun `device rows read alternate column names, skip blanks, and accept numeric strings`() {
        val raw = """[{"id":"  ","device_id":"d1","owner_id":"u1","name":"Pixel","public_identity_key":"pk",
            "fingerprint":"fp","version":"3","status":"trusted","updated_at":"2024-01-01T00:00:00Z"}]"""
        val row = decoder.deviceRows(raw, "rpc.list_visible_devices_v4").value().single()
        assertEquals(DeviceReadRow("d1", "u1", "Pixel", null, "pk", "fp", null, 3, "trusted", "2024-01-01T00:00:00Z"), row)
        assertTrue(decoder.deviceRows("""[{"id":"d"},"oops"]""", "rpc.list_visible_devices_v4") is SupabaseDecoded.Failure)
    }

    /**
     * Keys are tried in the order given: number is absent, so phone is used. A bare string reply
     * is the value itself, and a whitespace-only value is a Failure.
     */
    @Test fun `object value takes the first key present and fails on blank`() {
        assertEquals("+15550100", decoder.objectValue("""{"phone":"+15550100"}""", "rpc.resolve", "number", "phone").value())
        assertEquals("+1", decoder.objectValue("\"+1\"", "rpc.resolve", "phone").value())
        assertTrue(decoder.objectValue("""{"phone":" "}""", "rpc.resolve", "phone") is SupabaseDecoded.Failure)
    }

    /**
     * An empty Failure takes the caller's code and message, with EMPTY_RESULT in the fifth
     * position and retryable false; the timestamp is copied from the result because it is set when
     * the failure is made.
     */
    @Test fun `decode failures map to the caller's empty code or to SERIALIZATION, never retryable`() {
        val empty = (decoder.one<MessageEnvelopeRow>("[]", "op") as SupabaseDecoded.Failure)
            .toRemoteFailure("PROFILE_FETCH", "PROFILE_MISSING", "Profile row is missing")
        assertEquals(RemoteResult.Failure("PROFILE_MISSING", "Profile row is missing", false, "PROFILE_FETCH", "EMPTY_RESULT", timestamp = empty.timestamp), empty)
        // A non-empty Failure ignores any empty code and becomes SERIALIZATION with the given
        // stage, also not retryable.
        val broken = (decoder.rows<MessageEnvelopeRow>("7", "op") as SupabaseDecoded.Failure).toRemoteFailure("MESSAGE_SYNC")
        assertEquals("SERIALIZATION", broken.code)
        assertEquals("MESSAGE_SYNC", broken.stage)
        assertFalse(broken.retryable)
    }

    /**
     * The rows wrapper is opened before the shape is described, so this reply counts as an ARRAY
     * of 2 rows; the sanitized error must not contain the key value from the exception text, and
     * unparseable text is INVALID for inspect and null for parse.
     */
    @Test fun `metadata describes the unwrapped shape and never carries secrets from the error`() {
        val meta = decoder.inspect("""{"rows":[{"a":1},{"a":2}]}""", "rpc.list", "List<X>", IllegalStateException("apikey=sb_secret_123 failed"))
        assertEquals(SupabaseJsonShape.ARRAY, meta.actualShape)
        assertEquals(2, meta.rowCount)
        assertFalse(meta.sanitizedError!!.contains("sb_secret_123"))
        assertEquals(SupabaseJsonShape.INVALID, decoder.inspect("{not json", "op", "X").actualShape)
        assertNull(decoder.parse("{not json"))
    }
}
