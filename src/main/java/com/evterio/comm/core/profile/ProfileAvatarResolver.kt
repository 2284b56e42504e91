/*
 * Keeps one observable avatar state per remote user in sync with the contacts an RPC returns, and
 * keeps a local image cache beside it. observe hands out a flow seeded from the path remembered in
 * shared preferences and any matching cached file. refreshContacts decodes the rows, refreshes
 * each contact through refreshOne, then clears every known user missing from the result. The state
 * map is guarded by the instance monitor, while downloads run outside it.
 */
package com.evterio.comm.core.profile

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Resolves avatars of the remote users returned by the list_hub_contacts_v4 RPC,
 * downloads them from the profile-avatars bucket and caches them in the app cache
 * directory, remembering the cached path per user in shared preferences.
 */
@Singleton
class ProfileAvatarResolver @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: SupabaseClient,
) {
    /**
     * Entries are added but never removed, because clear resets a state instead of dropping it.
     */
    private val states = linkedMapOf<String, MutableStateFlow<ProfileAvatarState>>()
    private val cacheDir = File(context.cacheDir, "profile_avatars").apply { mkdirs() }
    private val prefs = context.getSharedPreferences("profile_avatar_cache", Context.MODE_PRIVATE)

    @Synchronized
    fun observe(remoteUserId: String): StateFlow<ProfileAvatarState> {
        // The first call restores the remembered path and exposes the cached file only if it
        // exists and is non-empty; later calls share the same flow.
        val state = states.getOrPut(remoteUserId) {
            val path = prefs.getString(remoteUserId, null)
            val file = path
                ?.let { File(cacheDir, cacheName(remoteUserId, it)) }
                ?.takeIf { it.isFile && it.length() > 0 }
            MutableStateFlow(ProfileAvatarState(remoteUserId, path, file))
        }
        return state.asStateFlow()
    }

    suspend fun refreshContacts() = withContext(Dispatchers.IO) {
        val data = client.postgrest.rpc("list_hub_contacts_v4").data
        val rows = Json { ignoreUnknownKeys = true }
            .decodeFromString(ListSerializer(AvatarContactRow.serializer()), data)
        val contacts = rows.map { it.contactUserId }.toSet()
        rows.forEach { refreshOne(it) }
        synchronized(this@ProfileAvatarResolver) {
            // filter copies the matching keys first, so clear works over a fixed list.
            states.keys.filter { it !in contacts }.forEach { clear(it) }
        }
    }

    private suspend fun refreshOne(row: AvatarContactRow) {
        val userId = row.contactUserId
        val state = synchronized(this) { states.getOrPut(userId) { MutableStateFlow(ProfileAvatarState(userId)) } }
        val path = row.avatarPath?.takeIf { it.isNotBlank() }
        if (path == null) {
            clear(userId)
            return
        }
        // Only paths inside the contact's own folder are accepted.
        if (!path.startsWith("$userId/")) {
            // A path outside the folder keeps the current file and path and only drops the loading
            // flag.
            state.value = state.value.copy(loading = false)
            return
        }
        val cacheFile = File(cacheDir, cacheName(userId, path))
        // A non-empty file already tied to this path, for example one seeded by observe, is reused
        // without a download.
        if (cacheFile.isFile && cacheFile.length() > 0 && state.value.canonicalPath == path) {
            prefs.edit().putString(userId, path).apply()
            state.value = ProfileAvatarState(userId, path, cacheFile)
            return
        }
        val previous = state.value.cachedFile
        // The new path is recorded before the download, so a failure still reports it.
        state.value = state.value.copy(canonicalPath = path, loading = true)
        runCatching {
            val bytes = client.storage.from("profile-avatars").downloadAuthenticated(path) {}
            // Accepts 1 to 8 * 1024 * 1024 = 8,388,608 bytes; anything else goes to onFailure.
            require(bytes.isNotEmpty() && bytes.size <= 8 * 1024 * 1024) { "Invalid profile avatar" }
            // Writing to a temp file and renaming it keeps a half-written download from being
            // taken for the cached image.
            val temp = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
            temp.writeBytes(bytes)
            if (cacheFile.exists()) cacheFile.delete()
            require(temp.renameTo(cacheFile)) { "Avatar cache update failed" }
            // Removes this user's files for older paths, which share the prefix but have a
            // different hash.
            cacheDir.listFiles()
                ?.filter { it.name.startsWith("$userId-") && it != cacheFile }
                ?.forEach { it.delete() }
            prefs.edit().putString(userId, path).apply()
            state.value = ProfileAvatarState(userId, path, cacheFile)
        }.onFailure {
            // Falls back to the previous file only if it still exists; loading returns to its
            // default of false.
            state.value = ProfileAvatarState(
                remoteUserId = userId,
                canonicalPath = state.value.canonicalPath,
                cachedFile = previous?.takeIf(File::exists),
            )
        }
    }

    @Synchronized
    private fun clear(userId: String) {
        states[userId]?.value?.cachedFile?.delete()
        cacheDir.listFiles()?.filter { it.name.startsWith("$userId-") }?.forEach { it.delete() }
        prefs.edit().remove(userId).apply()
        // The entry is reset rather than removed, so existing observers see an empty state.
        states.getOrPut(userId) { MutableStateFlow(ProfileAvatarState(userId)) }.value = ProfileAvatarState(userId)
    }

    private fun cacheName(userId: String, path: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(path.toByteArray())
        // The first 10 digest bytes become 20 hex digits, so a changed path yields a different
        // file name.
        return "$userId-${digest.take(10).joinToString("") { "%02x".format(it) }}.img"
    }
}
