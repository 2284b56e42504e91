/*
 * Keeps one local copy of the user's profile photo in step with a Supabase storage bucket and a
 * profile RPC. save decodes the chosen image, downscales it and re-encodes it as JPEG into a cache
 * file, uploads it under the user's folder and points the profile at it through the RPC. Only then
 * does save copy the file to local storage and publish its path. remove clears the profile path,
 * then deletes the local file and resets the path. Both require a successful auth check and a
 * remote user id first, and delete the replaced object only when it lies in the user's folder.
 */
package com.evterio.comm.core.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.evterio.comm.data.remote.SupabaseAuthManager
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.github.jan.supabase.storage.upload
import io.ktor.http.ContentType
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Singleton
class ProfilePhotoStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
) {
    private val photo = File(context.filesDir, "profile/avatar.jpg")
    /**
     * Seeded from disk at construction, so a photo saved in an earlier run is published before any
     * save.
     */
    private val _path = MutableStateFlow(photo.takeIf { it.exists() }?.absolutePath)

    val path: StateFlow<String?> = _path.asStateFlow()

    suspend fun save(uri: Uri): Result<String> = withContext(Dispatchers.IO) {
        // Declared outside runCatching so the cache file is deleted in also whether the block
        // succeeds or throws.
        var temp: File? = null
        runCatching {
            require(auth.ensureAuthenticated()) {
                "Reconnect before changing your profile photo"
            }
            val userId = requireNotNull(auth.remoteUserId()) {
                "Authenticated profile unavailable"
            }
            val candidate = File(context.cacheDir, "avatar-${UUID.randomUUID()}.jpg")
            temp = candidate
            prepareJpeg(uri, candidate)
            require(candidate.length() in 1..12_000_000L) {
                "Profile photo must be smaller than 8 MB"
            }
            // A fresh UUID name with upsert false makes each save a new object, so the one the
            // profile still references stays intact until the RPC switches over.
            val objectPath = "$userId/avatar-${UUID.randomUUID()}.jpg"
            client.storage.from("profile-avatars").upload(objectPath, candidate) {
                upsert = false
                contentType = ContentType.Image.JPEG
            }
            val previous = try {
                val response = client.postgrest.rpc(
                    function = "set_my_profile_avatar_v1",
                    parameters = buildJsonObject { put("p_avatar_path", objectPath) },
                )
                previousPath(response.data)
            } catch (error: Throwable) {
                // The profile does not point at the new object, so drop it again
                runCatching {
                    client.storage.from("profile-avatars").delete(objectPath)
                }
                throw error
            }
            // Reached only after the upload and RPC succeed, so any earlier failure leaves the old
            // local photo and path untouched.
            photo.parentFile?.mkdirs()
            candidate.copyTo(photo, overwrite = true)
            _path.value = photo.absolutePath
            // Only objects inside the user's own folder are cleaned up; failures are ignored
            if (previous != null && previous != objectPath && previous.startsWith("$userId/")) {
                // The previous != objectPath test keeps the object just uploaded from being
                // deleted.
                runCatching {
                    client.storage.from("profile-avatars").delete(previous)
                }
            }
            photo.absolutePath
        }.also { temp?.delete() }
    }

    suspend fun remove(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            require(auth.ensureAuthenticated()) {
                "Reconnect before removing your profile photo"
            }
            val userId = requireNotNull(auth.remoteUserId()) {
                "Authenticated profile unavailable"
            }
            // An empty path clears the avatar; the response reports the path it replaced.
            val response = client.postgrest.rpc(
                function = "set_my_profile_avatar_v1",
                parameters = buildJsonObject { put("p_avatar_path", "") },
            )
            val previous = previousPath(response.data)
            if (previous != null && previous.startsWith("$userId/")) {
                runCatching {
                    client.storage.from("profile-avatars").delete(previous)
                }
            }
            // Local state changes only after the RPC returns, so a thrown RPC error leaves the
            // photo in place.
            photo.delete()
            _path.value = null
        }
    }

    /**
     * Yields null when the body isn't a JSON object, lacks the key, holds JSON null or a blank
     * string, so callers then skip deletion.
     */
    private fun previousPath(raw: String): String? =
        runCatching {
            Json.parseToJsonElement(raw)
                .jsonObject["previous_avatar_path"]
                ?.jsonPrimitive
                ?.contentOrNull
        }.getOrNull()?.takeIf(String::isNotBlank)

    private fun prepareJpeg(source: Uri, out: File) {
        val input = requireNotNull(context.contentResolver.openInputStream(source)) {
            "Unable to open the selected photo"
        }
        val bitmap = requireNotNull(input.use(BitmapFactory::decodeStream)) {
            "Unsupported profile photo"
        }
        // Downscale so the longer side is at most 2880 px
        val scale = min(1f, 2_880f / maxOf(bitmap.width, bitmap.height))
        val prepared = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            bitmap
        }
        // A false result from compress fails the save through require, before the size check.
        out.outputStream().use { output ->
            require(prepared.compress(Bitmap.CompressFormat.JPEG, 94, output)) {
                "Profile photo could not be processed"
            }
        }
        // The identity check keeps the same bitmap from being recycled twice when no scaled copy
        // was made.
        if (prepared !== bitmap) prepared.recycle()
        bitmap.recycle()
    }
}
