package com.evterio.comm.feature.home

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * A QR Code Model 2 encoder for the pairing QR: byte mode, UTF-8, error correction level M
 * (about 15% of the code may be damaged), the smallest version 1-40 that holds the text, and the
 * mask with the lowest penalty as ISO/IEC 18004 specifies. The build has only ML Kit's scanner,
 * which reads codes but cannot draw them, so the drawing side lives here.
 */
internal object PairingQrEncoder {

    /**
     * The module matrix for [text], indexed [y][x], true for dark; no quiet zone. Throws
     * IllegalArgumentException when the text exceeds version 40 (2331 bytes at level M).
     */
    fun encode(text: String): Array<BooleanArray> {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val version = (1..40).firstOrNull { dataCapacityBits(it) >= 4 + countBits(it) + bytes.size * 8 }
            ?: throw IllegalArgumentException("Text too long for a QR code")
        val data = dataCodewords(bytes, version)
        val codewords = withEcc(data, version)
        val size = version * 4 + 17
        val modules = Array(size) { BooleanArray(size) }
        val function = Array(size) { BooleanArray(size) }
        drawFunctionPatterns(modules, function, version)
        drawCodewords(modules, function, codewords)
        // Each mask is tried on a copy, with its format bits, and the lowest penalty wins.
        var best: Array<BooleanArray>? = null
        var bestPenalty = Int.MAX_VALUE
        for (mask in 0..7) {
            val candidate = Array(size) { modules[it].copyOf() }
            applyMask(candidate, function, mask)
            drawFormatBits(candidate, mask)
            val penalty = penalty(candidate)
            if (penalty < bestPenalty) {
                bestPenalty = penalty
                best = candidate
            }
        }
        return best!!
    }

    // Level M, per version 1-40: error correction codewords per block and number of blocks.
    private val ECC_PER_BLOCK = intArrayOf(
        10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26,
        26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28,
    )
    private val BLOCKS = intArrayOf(
        1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16,
        17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49,
    )

    private fun countBits(version: Int) = if (version <= 9) 8 else 16

    /** Modules left for data and error correction once every function pattern is placed. */
    private fun rawDataModules(version: Int): Int {
        var result = (16 * version + 128) * version + 64
        if (version >= 2) {
            val align = version / 7 + 2
            result -= (25 * align - 10) * align - 55
            if (version >= 7) result -= 36
        }
        return result
    }

    private fun dataCapacityBits(version: Int) =
        (rawDataModules(version) / 8 - ECC_PER_BLOCK[version - 1] * BLOCKS[version - 1]) * 8

    /** Mode, count and bytes, then the terminator and the 0xEC/0x11 pad bytes. */
    private fun dataCodewords(bytes: ByteArray, version: Int): ByteArray {
        val capacity = dataCapacityBits(version)
        val bits = ArrayList<Boolean>(capacity)
        fun append(value: Int, length: Int) { for (i in length - 1 downTo 0) bits += (value ushr i) and 1 == 1 }
        append(0b0100, 4)
        append(bytes.size, countBits(version))
        bytes.forEach { append(it.toInt() and 0xFF, 8) }
        append(0, minOf(4, capacity - bits.size))
        append(0, (8 - bits.size % 8) % 8)
        var pad = 0xEC
        while (bits.size < capacity) {
            append(pad, 8)
            pad = pad xor 0xEC xor 0x11
        }
        return ByteArray(bits.size / 8) { index ->
            var value = 0
            for (bit in 0 until 8) value = (value shl 1) or (if (bits[index * 8 + bit]) 1 else 0)
            value.toByte()
        }
    }

    /** Splits the data into blocks, adds Reed-Solomon codewords to each and interleaves them. */
    private fun withEcc(data: ByteArray, version: Int): ByteArray {
        val blocks = BLOCKS[version - 1]
        val eccLength = ECC_PER_BLOCK[version - 1]
        val raw = rawDataModules(version) / 8
        val shortBlocks = blocks - raw % blocks
        val shortLength = raw / blocks
        val divisor = rsDivisor(eccLength)
        val built = ArrayList<ByteArray>(blocks)
        var offset = 0
        for (i in 0 until blocks) {
            val length = shortLength - eccLength + if (i < shortBlocks) 0 else 1
            val block = data.copyOfRange(offset, offset + length)
            offset += length
            val ecc = rsRemainder(block, divisor)
            // Short blocks get a placeholder byte so all blocks line up; it is skipped below.
            built += if (i < shortBlocks) block + 0.toByte() + ecc else block + ecc
        }
        val result = ByteArray(raw)
        var index = 0
        for (i in built[0].indices) {
            for (j in built.indices) {
                if (i != shortLength - eccLength || j >= shortBlocks) result[index++] = built[j][i]
            }
        }
        return result
    }

    private fun rsDivisor(degree: Int): IntArray {
        val result = IntArray(degree)
        result[degree - 1] = 1
        var root = 1
        for (i in 0 until degree) {
            for (j in result.indices) {
                result[j] = gfMultiply(result[j], root)
                if (j + 1 < result.size) result[j] = result[j] xor result[j + 1]
            }
            root = gfMultiply(root, 0x02)
        }
        return result
    }

    private fun rsRemainder(data: ByteArray, divisor: IntArray): ByteArray {
        val result = IntArray(divisor.size)
        for (b in data) {
            val factor = (b.toInt() and 0xFF) xor result[0]
            System.arraycopy(result, 1, result, 0, result.size - 1)
            result[result.size - 1] = 0
            for (i in result.indices) result[i] = result[i] xor gfMultiply(divisor[i], factor)
        }
        return ByteArray(result.size) { result[it].toByte() }
    }

    /** Multiplication in GF(2^8) modulo x^8 + x^4 + x^3 + x^2 + 1. */
    private fun gfMultiply(x: Int, y: Int): Int {
        var z = 0
        for (i in 7 downTo 0) {
            z = (z shl 1) xor ((z ushr 7) * 0x11D)
            z = z xor (((y ushr i) and 1) * x)
        }
        return z
    }

    private fun drawFunctionPatterns(modules: Array<BooleanArray>, function: Array<BooleanArray>, version: Int) {
        val size = modules.size
        fun set(x: Int, y: Int, dark: Boolean) { modules[y][x] = dark; function[y][x] = true }
        for (i in 0 until size) {
            set(6, i, i % 2 == 0)
            set(i, 6, i % 2 == 0)
        }
        // Finder patterns with their separators.
        for ((cx, cy) in listOf(3 to 3, size - 4 to 3, 3 to size - 4)) {
            for (dy in -4..4) for (dx in -4..4) {
                val x = cx + dx
                val y = cy + dy
                val distance = maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy))
                if (x in 0 until size && y in 0 until size) set(x, y, distance != 2 && distance != 4)
            }
        }
        val positions = alignmentPositions(version, size)
        for (i in positions.indices) for (j in positions.indices) {
            // The three corners already hold finder patterns.
            if ((i == 0 && j == 0) || (i == 0 && j == positions.lastIndex) || (i == positions.lastIndex && j == 0)) continue
            for (dy in -2..2) for (dx in -2..2) {
                set(positions[i] + dx, positions[j] + dy, maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy)) != 1)
            }
        }
        // Format areas are reserved now and written once the mask is known.
        drawFormatBits(modules, 0)
        for (i in 0..8) {
            function[i][8] = true
            function[8][i] = true
        }
        for (i in 0 until 8) {
            function[8][size - 1 - i] = true
            function[size - 1 - i][8] = true
        }
        if (version >= 7) {
            var remainder = version
            repeat(12) { remainder = (remainder shl 1) xor ((remainder ushr 11) * 0x1F25) }
            val bits = (version shl 12) or remainder
            for (i in 0 until 18) {
                val dark = (bits ushr i) and 1 == 1
                val a = size - 11 + i % 3
                val b = i / 3
                set(a, b, dark)
                set(b, a, dark)
            }
        }
    }

    private fun alignmentPositions(version: Int, size: Int): IntArray {
        if (version == 1) return IntArray(0)
        val count = version / 7 + 2
        val step = (version * 8 + count * 3 + 5) / (count * 4 - 4) * 2
        val result = IntArray(count)
        result[0] = 6
        var position = size - 7
        for (i in count - 1 downTo 1) {
            result[i] = position
            position -= step
        }
        return result
    }

    /** Level M (format bits 00) with [mask], BCH-protected, in both copies. */
    private fun drawFormatBits(modules: Array<BooleanArray>, mask: Int) {
        val size = modules.size
        val data = mask
        var remainder = data
        repeat(10) { remainder = (remainder shl 1) xor ((remainder ushr 9) * 0x537) }
        val bits = ((data shl 10) or remainder) xor 0x5412
        fun bit(i: Int) = (bits ushr i) and 1 == 1
        for (i in 0..5) modules[i][8] = bit(i)
        modules[7][8] = bit(6)
        modules[8][8] = bit(7)
        modules[8][7] = bit(8)
        for (i in 9 until 15) modules[8][14 - i] = bit(i)
        for (i in 0 until 8) modules[8][size - 1 - i] = bit(i)
        for (i in 8 until 15) modules[size - 15 + i][8] = bit(i)
        modules[size - 8][8] = true
    }

    /** Places the codeword bits in the two-column zigzag from the bottom right. */
    private fun drawCodewords(modules: Array<BooleanArray>, function: Array<BooleanArray>, data: ByteArray) {
        val size = modules.size
        var i = 0
        var right = size - 1
        while (right >= 1) {
            if (right == 6) right = 5
            for (vertical in 0 until size) {
                for (j in 0..1) {
                    val x = right - j
                    val upward = ((right + 1) and 2) == 0
                    val y = if (upward) size - 1 - vertical else vertical
                    if (!function[y][x] && i < data.size * 8) {
                        modules[y][x] = ((data[i ushr 3].toInt() ushr (7 - (i and 7))) and 1) == 1
                        i++
                    }
                }
            }
            right -= 2
        }
    }

    private fun applyMask(modules: Array<BooleanArray>, function: Array<BooleanArray>, mask: Int) {
        for (y in modules.indices) for (x in modules.indices) {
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
            if (!function[y][x] && invert) modules[y][x] = !modules[y][x]
        }
    }

    /** The four penalty rules: runs, 2x2 blocks, finder-like patterns and dark balance. */
    private fun penalty(modules: Array<BooleanArray>): Int {
        val size = modules.size
        var result = 0
        for (horizontal in listOf(true, false)) {
            for (a in 0 until size) {
                var run = 1
                for (b in 1 until size) {
                    val current = if (horizontal) modules[a][b] else modules[b][a]
                    val previous = if (horizontal) modules[a][b - 1] else modules[b - 1][a]
                    if (current == previous) {
                        run++
                        if (run == 5) result += 3 else if (run > 5) result++
                    } else {
                        run = 1
                    }
                }
                for (b in 0..size - 11) {
                    val line = BooleanArray(11) { if (horizontal) modules[a][b + it] else modules[b + it][a] }
                    if (line.contentEquals(FINDER_LIKE) || line.contentEquals(FINDER_LIKE.reversedArray())) result += 40
                }
            }
        }
        for (y in 0 until size - 1) for (x in 0 until size - 1) {
            val color = modules[y][x]
            if (color == modules[y][x + 1] && color == modules[y + 1][x] && color == modules[y + 1][x + 1]) result += 3
        }
        val dark = modules.sumOf { row -> row.count { it } }
        val total = size * size
        result += ((kotlin.math.abs(dark * 20 - total * 10) + total - 1) / total - 1) * 10
        return result
    }

    private val FINDER_LIKE = booleanArrayOf(true, false, true, true, true, false, true, false, false, false, false)
}

/**
 * The work PayloadBitmapProducer runs off the main thread: the pairing QR of the payload visible
 * at that moment, 8 px per module with the 4-module quiet zone, or null while nothing is visible.
 */
internal fun PayloadBitmapBlock(visiblePayload: State<String>): suspend CoroutineScope.() -> Bitmap? = {
    visiblePayload.value.takeIf { it.isNotBlank() }?.let { payload ->
        val matrix = PairingQrEncoder.encode(payload)
        val scale = 8
        val quiet = 4
        val side = (matrix.size + quiet * 2) * scale
        val pixels = IntArray(side * side) { index ->
            val x = index % side / scale - quiet
            val y = index / side / scale - quiet
            if (y in matrix.indices && x in matrix.indices && matrix[y][x]) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
    }
}
