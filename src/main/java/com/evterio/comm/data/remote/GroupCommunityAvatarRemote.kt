/*
 * Stores group and community avatar images in one Supabase storage bucket and issues short-lived
 * signed URLs for them. Each public upload method builds a path of the form
 * prefix/id/UUID.extension and passes it to a shared upload step. That step checks authentication,
 * then size, then MIME type before writing. On success it returns the stored path, which callers
 * can later pass to signedUrl.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Duration.Companion.minutes

@Singleton
class GroupCommunityAvatarRemote @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager
) {
    suspend fun uploadGroupAvatar(
        conversationId: String,
        bytes: ByteArray,
        mimeType: String
    ): RemoteResult<String> {
        // For example, id "c1" with "image/png; charset=x" gives groups/c1/<uuid>.png; the fresh
        // UUID gives each upload a new path, so upsert = false does not hit an existing file.
        val path = "groups/${conversationId}/${UUID.randomUUID()}.${extension(mimeType)}"
        return upload(path, bytes, mimeType)
    }

    suspend fun uploadCommunityAvatar(
        communityId: String,
        bytes: ByteArray,
        mimeType: String
    ): RemoteResult<String> {
        val path = "communities/${communityId}/${UUID.randomUUID()}.${extension(mimeType)}"
        return upload(path, bytes, mimeType)
    }

    suspend fun signedUrl(path: String?): String? {
        val cleanPath = path?.trim().orEmpty()
        // Returns null for a null or blank path, failed authentication or any storage error; a URL
        // that is issued expires after 30 minutes.
        if (cleanPath.isBlank() || !auth.ensureAuthenticated()) return null
        return runCatching {
            client.storage.from(BUCKET).createSignedUrl(cleanPath, 30.minutes)
        }.getOrNull()
    }

    private suspend fun upload(
        path: String,
        bytes: ByteArray,
        mimeType: String
    ): RemoteResult<String> {
        if (!auth.ensureAuthenticated()) {
            return RemoteResult.Failure("AUTH_REQUIRED", "Connect to the backend and retry", true)
        }
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, and empty arrays are rejected too.
        if (bytes.isEmpty() || bytes.size > MAX_AVATAR_BYTES) {
            return RemoteResult.Failure("AVATAR_SIZE", "Choose an image smaller than 5 MB", false)
        }
        // Strip parameters such as "; charset=..." before matching the MIME type
        val contentType = mimeType.lowercase(Locale.ROOT).substringBefore(';').trim()
        if (contentType !in ALLOWED_MIME_TYPES) {
            return RemoteResult.Failure("AVATAR_TYPE", "Choose a JPEG, PNG, or WebP image", false)
        }
        return runCatching {
            client.storage.from(BUCKET).upload(path, bytes) {
                upsert = false
                this.contentType = ContentType.parse(contentType)
            }
            RemoteResult.Success(path)
        }.getOrElse {
            RemoteResult.Failure("AVATAR_UPLOAD", "Could not update the image", true)
        }
    }

    private fun extension(mimeType: String): String {
        // Any type other than PNG or WebP maps to jpg, but upload rejects types outside the
        // allowed set, so no file is written under such a path.
        return when (mimeType.lowercase(Locale.ROOT).substringBefore(';').trim()) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
    }

    companion object {
        const val BUCKET = "comms-group-avatars"
        private val ALLOWED_MIME_TYPES = setOf("image/jpeg", "image/png", "image/webp")
        private const val MAX_AVATAR_BYTES = 5 * 1024 * 1024
    }
}
