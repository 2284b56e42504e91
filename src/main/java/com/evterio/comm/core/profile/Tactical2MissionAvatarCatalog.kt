/*
 * Maps a string seed to one of 64 tile indices and crops that tile from a sprite sheet decoded
 * once from four concatenated Base64 asset chunks. The sheet is loaded with double-checked locking
 * on a volatile field, and cropped tiles are cached per index under the same lock.
 */
package com.evterio.comm.core.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

/**
 * Mission avatar catalog: a sprite sheet assembled from Base64 asset chunks
 * (catalog_01.b64 .. catalog_04.b64) and split into a [GRID_SIZE] x [GRID_SIZE] grid of tiles.
 * Decoded sheet and cropped tiles are cached.
 */
object Tactical2MissionAvatarCatalog {
    const val GRID_SIZE = 8
    const val VARIANT_COUNT = 64
    const val CHUNK_COUNT = 4

    /**
     * Masking with Int.MAX_VALUE clears the sign bit, so a negative hashCode still yields 0..63;
     * for example, hashCode -1 becomes 2147483647, and 2147483647 % 64 = 63.
     */
    fun variantFor(seed: String): Int =
        (((seed.hashCode() and Int.MAX_VALUE) % VARIANT_COUNT))

    @Volatile private var sheet: Bitmap? = null
    private val lock = Any()
    private val tiles = arrayOfNulls<Bitmap>(VARIANT_COUNT)

    fun tile(context: Context, variant: Int): Bitmap? {
        // Out-of-range variants are clamped rather than rejected, so 70 gives 63 and -5 gives 0.
        val index = variant.coerceIn(0, VARIANT_COUNT - 1)
        synchronized(lock) { tiles[index] }?.let { return it }
        val app = context.applicationContext
        val atlas = loadSheet(app) ?: return null
        val cellW = atlas.width / GRID_SIZE
        val cellH = atlas.height / GRID_SIZE
        if (cellW <= 0 || cellH <= 0 || atlas.width % GRID_SIZE != 0 || atlas.height % GRID_SIZE != 0) {
            return null
        }
        // Tiles are numbered row by row, so index 19 is column 3, row 2.
        val column = index % GRID_SIZE
        val row = index / GRID_SIZE
        val cropped = runCatching { Bitmap.createBitmap(atlas, column * cellW, row * cellH, cellW, cellH) }
            .getOrNull() ?: return null
        // Cropping runs outside the lock, so two threads may crop the same tile, but the first one
        // stored is returned to both.
        synchronized(lock) {
            tiles[index]?.let { return it }
            tiles[index] = cropped
            return cropped
        }
    }

    private fun loadSheet(context: Context): Bitmap? {
        sheet?.let { return it }
        synchronized(lock) {
            sheet?.let { return it }
            // A failed read or decode, or a sheet whose sides are not multiples of GRID_SIZE,
            // leaves sheet null, so the next call reads the assets again.
            sheet = runCatching {
                val builder = StringBuilder()
                for (i in 1..CHUNK_COUNT) {
                    context.assets
                        .open("tactical2_avatars/catalog_%02d.b64".format(i))
                        .bufferedReader()
                        .use { builder.append(it.readText()) }
                }
                val bytes = Base64.decode(builder.toString(), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()?.takeIf {
                it.width > 0 && it.height > 0 && it.width % GRID_SIZE == 0 && it.height % GRID_SIZE == 0
            }
            return sheet
        }
    }
}
