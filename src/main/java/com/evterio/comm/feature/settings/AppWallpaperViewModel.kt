/*
 * Keeps the app wallpaper as a file path in SharedPreferences and mirrors that path into a
 * StateFlow for the UI. save copies the picked content into a new file in filesDir on the IO
 * dispatcher, stores its path and then deletes the previous file. clear deletes the current file
 * and removes the key. Neither method writes _path; the preference listener does, and it is
 * unregistered in onCleared.
 */
package com.evterio.comm.feature.settings

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the app wallpaper preference. The chosen image is copied into
 * app-private storage and referenced by its path.
 */
@HiltViewModel
class AppWallpaperViewModel @Inject constructor(
    @ApplicationContext private val context: Context
) : ViewModel() {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Read once at construction; null when no wallpaper has been stored.
     */
    private val _path = MutableStateFlow(prefs.getString(KEY_PATH, null))
    val path: StateFlow<String?> = _path.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * This is the only place _path follows later changes, so it also picks up writes from other
     * instances using the same preferences.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, k ->
        if (k == KEY_PATH) _path.value = p.getString(KEY_PATH, null)
    }.also { prefs.registerOnSharedPreferenceChangeListener(it) }

    fun save(uri: Uri) {
        // A save requested while another is running is dropped, not queued.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // Each save gets a unique name, so the new copy never overwrites the file
                    // currently in use.
                    val dest = File.createTempFile("anonincog_app_wallpaper_", ".bin", context.filesDir)
                    try {
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            FileOutputStream(dest).use { out -> input.copyTo(out) }
                        } ?: error("Could not open wallpaper")
                        require(dest.length() > 0L) { "Wallpaper file was empty" }
                    } catch (e: Throwable) {
                        dest.delete()
                        throw e
                    }
                    dest.absolutePath
                }
            }
            // On failure the stored path and the old file stay as they were.
            if (result.isSuccess) {
                val old = _path.value
                prefs.edit().putString(KEY_PATH, result.getOrNull()).apply()
                // The old file is removed only after the new path is written, and only if it
                // differs; delete errors are ignored.
                if (old != null && old != result.getOrNull()) runCatching { File(old).delete() }
            }
            _busy.value = false
        }
    }

    fun clear() {
        // The file is deleted before the key is removed; the listener then sets path to null.
        _path.value?.let { runCatching { File(it).delete() } }
        prefs.edit().remove(KEY_PATH).apply()
    }

    override fun onCleared() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onCleared()
    }

    private companion object {
        const val PREFS = "anonincog_app_wallpaper_v1"
        const val KEY_PATH = "path"
    }
}
