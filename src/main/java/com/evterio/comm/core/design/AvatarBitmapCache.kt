package com.evterio.comm.core.design

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Decoded avatars by URL, shared by every CanonicalAvatar so a list scrolling back does not
 * download the same image again. Bounded by count, so a long member list cannot grow it forever.
 */
internal object AvatarBitmapCache {
    private val bitmaps = LruCache<String, Bitmap>(64)

    fun get(url: String): Bitmap? = bitmaps.get(url)

    fun put(url: String, bitmap: Bitmap) {
        bitmaps.put(url, bitmap)
    }
}
