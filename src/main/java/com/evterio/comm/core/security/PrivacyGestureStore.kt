/*
 * Keeps one gesture template per purpose in private SharedPreferences, encrypted by CryptoManager
 * and stored as Base64 text. save turns the strokes into text, encrypts it and writes it; load
 * reverses those steps and gives null when the entry is missing or unreadable; clear deletes it.
 */
package com.evterio.comm.core.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.evterio.comm.domain.repository.CryptoManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PrivacyGestureStore @Inject constructor(
    @ApplicationContext context: Context,
    private val crypto: CryptoManager
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("anonincog_private_gestures", Context.MODE_PRIVATE)

    fun save(purpose: PrivacyGesturePurpose, template: NormalizedPrivacyGesture) {
        // apply writes in the background and replaces any earlier template stored for the same
        // purpose.
        crypto.encryptMessage(encode(template)).also { encrypted ->
            preferences.edit().putString(key(purpose), Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply()
        }
    }

    fun load(purpose: PrivacyGesturePurpose): NormalizedPrivacyGesture? {
        // Any Base64, decryption or parsing failure becomes null, so a damaged entry reads the
        // same as no template.
        return runCatching {
            val encoded = preferences.getString(key(purpose), null) ?: return null
            val encrypted = Base64.decode(encoded, Base64.NO_WRAP)
            decode(crypto.decryptMessage(encrypted))
        }.getOrNull()
    }

    fun clear(purpose: PrivacyGesturePurpose) {
        preferences.edit().remove(key(purpose)).apply()
    }

    /**
     * Locale.ROOT keeps the key the same whatever the device language.
     */
    private fun key(purpose: PrivacyGesturePurpose): String =
        "template_${purpose.name.lowercase(Locale.ROOT)}"

    // Strokes are separated by '|', points by ';' and coordinates by ','.
    private fun encode(template: NormalizedPrivacyGesture): String =
        template.strokes.joinToString("|") { stroke ->
            stroke.joinToString(";") { point -> String.format(Locale.US, "%.6f,%.6f", point.x, point.y) }
        }

    /**
     * Parsing is lenient: a point that is not exactly two floats is dropped, then any stroke left
     * with fewer than three points, so "0.1,0.2;0.3,0.4" yields no stroke.
     */
    private fun decode(value: String): NormalizedPrivacyGesture? {
        val strokes = value.split('|').map { encodedStroke ->
            encodedStroke.split(';')
                .mapNotNull { encodedPoint ->
                    val parts = encodedPoint.split(',')
                    if (parts.size != 2) return@mapNotNull null
                    val x = parts[0].toFloatOrNull() ?: return@mapNotNull null
                    val y = parts[1].toFloatOrNull() ?: return@mapNotNull null
                    PrivacyGesturePoint(x, y)
                }
        }.filter { it.size >= 3 }
        // With no stroke left, as for an empty string, the result is null.
        return strokes.takeIf { it.isNotEmpty() }?.let { NormalizedPrivacyGesture(it) }
    }
}
