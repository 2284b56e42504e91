package com.evterio.comm.feature.chat

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

object ChatWallpaperStore {
    private const val PREFS = "anonincog_chat_wallpapers_v1"

    fun path(context: Context, channelId: String): String? {
        // Null if nothing is stored or the stored file is gone or empty; the stale entry stays in
        // prefs.
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(channelId), null) ?: return null
        return stored.takeIf { File(it).isFile && File(it).length() > 0L }
    }

    fun save(context: Context, channelId: String, uri: Uri): Result<String> = runCatching {
        val directory = File(context.filesDir, "chat_wallpapers").apply { mkdirs() }
        // The name starts with the hashed id, so raw id characters never reach the file system, and
        // each save writes a new file.
        val output = File.createTempFile("${key(channelId)}_", ".img", directory)
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(output).use { out -> input.copyTo(out) }
            } ?: error("Could not open wallpaper")
            // The path is stored only after a non-empty copy; the old file is deleted after that.
            require(output.length() > 0L) { "Wallpaper file was empty" }
        } catch (e: Throwable) {
            output.delete()
            throw e
        }
        val old = path(context, channelId)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key(channelId), output.absolutePath).apply()
        old?.let { runCatching { File(it).delete() } }
        output.absolutePath
    }

    fun clear(context: Context, channelId: String) {
        // Deletes only a file that path() still accepts; the pref entry is removed either way.
        path(context, channelId)?.let { runCatching { File(it).delete() } }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key(channelId)).apply()
    }

    // First 32 hex characters of the channel id's SHA-256 digest.
    private fun key(channelId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(channelId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(32)
}
