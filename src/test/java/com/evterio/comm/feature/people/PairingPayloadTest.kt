package com.evterio.comm.feature.people

import com.evterio.comm.core.pairing.PairingPayloadCodec
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.PairingPayloadValidation
import com.evterio.comm.feature.home.PairingQrEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The pairing payload a phone shows as its QR and another phone validates after scanning, and
 * the QR drawing itself, read back module by module as a scanner would.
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

    private fun code(raw: String, now: Long = issued, owner: String? = UUID.randomUUID().toString()) =
        (codec.validate(raw, owner, now) as? PairingPayloadValidation.Invalid)?.code

    @Test
    fun aGeneratedPayloadValidatesForTenMinutesForSomeoneElse() {
        val raw = codec.generate(identity, me, issued)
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
        assertEquals("QR_FINGERPRINT_MISMATCH", code(raw.replace(fingerprint, fingerprint.reversed())))
        assertEquals("QR_INVALID_UUID", code(raw.replace(me, "not-a-uuid")))
        assertEquals("QR_MALFORMED", code(raw.replaceFirst("{", "{\"extra\":1,")))
        assertEquals("QR_UNSUPPORTED", code(raw.replace("\"payloadVersion\":2", "\"payloadVersion\":3")))
        assertEquals("QR_OVERSIZED", code(raw + " ".repeat(PairingPayloadCodec.MAX_PAYLOAD_BYTES)))
        assertEquals(PairingPayloadValidation.LegacyLocalOnly, codec.validate("""{"payloadVersion":1}""", null, issued))
        // Lower-case hex in the fingerprint is the same fingerprint.
        assertTrue(codec.validate(raw.replace(fingerprint, fingerprint.lowercase()), null, issued) is PairingPayloadValidation.Valid)
    }

    @Test
    fun theQrReadsBackToThePayloadWithIntactErrorCorrection() {
        assertEquals("HELLO QR", readQr(PairingQrEncoder.encode("HELLO QR"), expectVersion = 1))
        val long = (1..300).joinToString("") { ('a' + it % 26).toString() }
        assertEquals(long, readQr(PairingQrEncoder.encode(long), expectVersion = 13))
        val payload = codec.generate(identity, me, issued)
        val matrix = PairingQrEncoder.encode(payload)
        assertEquals(payload, readQr(matrix, expectVersion = (matrix.size - 17) / 4))
    }

    // Level M as the standard tabulates it: (blocks, ECC codewords per block) and alignment centres.
    private val blocksM = mapOf(1 to (1 to 10), 13 to (9 to 22), 14 to (9 to 24), 15 to (10 to 24), 16 to (10 to 28), 17 to (11 to 28), 18 to (13 to 26), 19 to (14 to 26), 20 to (16 to 26))
    private val alignments = mapOf(1 to emptyList(), 13 to listOf(6, 34, 62), 14 to listOf(6, 26, 46, 66), 15 to listOf(6, 26, 48, 70), 16 to listOf(6, 26, 50, 74), 17 to listOf(6, 30, 54, 78), 18 to listOf(6, 30, 56, 82), 19 to listOf(6, 30, 58, 86), 20 to listOf(6, 34, 62, 90))

    private fun gfMul(x: Int, y: Int): Int {
        var z = 0
        for (i in 7 downTo 0) {
            z = (z shl 1) xor ((z ushr 7) * 0x11D)
            z = z xor (((y ushr i) and 1) * x)
        }
        return z
    }

    /** Decodes [m] from the spec's layout alone and returns the byte-mode text it carries. */
    private fun readQr(m: Array<BooleanArray>, expectVersion: Int): String {
        val size = m.size
        val version = (size - 17) / 4
        assertEquals(expectVersion, version)
        // Format: both copies agree, the BCH check holds, the level is M (00).
        fun bits(vararg cells: Pair<Int, Int>) = cells.withIndex().sumOf { (i, c) -> if (m[c.second][c.first]) 1 shl i else 0 }
        val first = bits(*((0..5).map { 8 to it } + listOf(8 to 7, 8 to 8, 7 to 8) + (9..14).map { 14 - it to 8 }).toTypedArray())
        val second = bits(*((0..7).map { size - 1 - it to 8 } + (8..14).map { 8 to size - 15 + it }).toTypedArray())
        assertEquals(first, second)
        val format = first xor 0x5412
        var rem = format
        for (i in 14 downTo 10) if ((rem ushr i) and 1 == 1) rem = rem xor (0x537 shl (i - 10))
        assertEquals(0, rem)
        assertEquals(0, format ushr 13)
        val mask = (format ushr 10) and 7
        if (version >= 7) {
            val info = (0 until 18).sumOf { i -> if (m[i / 3][size - 11 + i % 3]) 1 shl i else 0 }
            assertEquals(version, info ushr 12)
            assertEquals(info, (0 until 18).sumOf { i -> if (m[size - 11 + i % 3][i / 3]) 1 shl i else 0 })
        }
        // Function modules, from the spec's positions.
        val function = Array(size) { BooleanArray(size) }
        fun mark(x0: Int, y0: Int, w: Int, h: Int) { for (y in y0 until y0 + h) for (x in x0 until x0 + w) function[y][x] = true }
        mark(0, 0, 9, 9); mark(size - 8, 0, 8, 9); mark(0, size - 8, 9, 8)
        mark(6, 0, 1, size); mark(0, 6, size, 1)
        val align = alignments.getValue(version)
        for (ax in align) for (ay in align) {
            // The three corners hold finder patterns instead.
            val corner = (ax == 6 && ay == 6) || (ax == 6 && ay == align.last()) || (ax == align.last() && ay == 6)
            if (!corner) mark(ax - 2, ay - 2, 5, 5)
        }
        if (version >= 7) { mark(size - 11, 0, 3, 6); mark(0, size - 11, 6, 3) }
        // Unmask and read the zigzag.
        val stream = ArrayList<Boolean>()
        var right = size - 1
        while (right >= 1) {
            if (right == 6) right = 5
            for (v in 0 until size) for (j in 0..1) {
                val x = right - j
                val y = if (((right + 1) and 2) == 0) size - 1 - v else v
                if (function[y][x]) continue
                val invert = when (mask) {
                    0 -> (x + y) % 2 == 0
                    1 -> y % 2 == 0
                    2 -> x % 3 == 0
                    3 -> (x + y) % 3 == 0
                    4 -> (x / 3 + y / 2) % 2 == 0
                    5 -> x * y % 2 + x * y % 3 == 0
                    6 -> (x * y % 2 + x * y % 3) % 2 == 0
                    else -> ((x + y) % 2 + x * y % 3) % 2 == 0
                }
                stream += m[y][x] != invert
            }
            right -= 2
        }
        val raw = IntArray(stream.size / 8) { i -> (0 until 8).sumOf { b -> if (stream[i * 8 + b]) 1 shl (7 - b) else 0 } }
        // De-interleave: data round-robin (long blocks carry one more), then ECC round-robin.
        val (count, ecc) = blocksM.getValue(version)
        val shortData = raw.size / count - ecc
        val longBlocks = raw.size % count
        val blocks = List(count) { ArrayList<Int>() }
        var k = 0
        for (i in 0 until shortData + 1) for (b in 0 until count) {
            if (i < shortData || b >= count - longBlocks) blocks[b] += raw[k++]
        }
        val eccBlocks = List(count) { ArrayList<Int>() }
        for (i in 0 until ecc) for (b in 0 until count) eccBlocks[b] += raw[k++]
        for (b in 0 until count) {
            var root = 1
            repeat(ecc) {
                var syndrome = 0
                for (c in blocks[b] + eccBlocks[b]) syndrome = gfMul(syndrome, root) xor c
                assertEquals("block $b syndrome", 0, syndrome)
                root = gfMul(root, 2)
            }
        }
        // Byte mode: 0100, the length, then the bytes.
        val data = blocks.flatten()
        val bitsOf = data.flatMap { byte -> (7 downTo 0).map { (byte ushr it) and 1 } }
        fun take(from: Int, n: Int) = (0 until n).fold(0) { acc, i -> (acc shl 1) or bitsOf[from + i] }
        assertEquals(0b0100, take(0, 4))
        val lengthBits = if (version <= 9) 8 else 16
        val length = take(4, lengthBits)
        val bytes = ByteArray(length) { take(4 + lengthBits + it * 8, 8).toByte() }
        return bytes.decodeToString()
    }
}
