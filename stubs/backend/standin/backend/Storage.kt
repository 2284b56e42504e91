// Stand-in for the app's backend (see BackendStandIn.kt): Supabase Storage (/storage/v1) for the
// app's five buckets: plain uploads, resumable (TUS 1.0.0) uploads, authenticated downloads,
// signed URLs, list and delete (notes/backend.md section 5).
package standin.backend

import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class Storage(private val backend: BackendStandIn) {
    class Obj(val id: String, val bytes: ByteArray, val contentType: String, val owner: String?, val createdAt: String = nowIso())
    private class Upload(val bucket: String, val path: String, val length: Long, val contentType: String, val upsert: Boolean, val owner: String) {
        val data = java.io.ByteArrayOutputStream()
    }

    /**
     * Who may read and write where, by path, as the buckets' policies would: message attachments
     * by conversation members (`<conversationId>/<senderUserId>/...`), avatars and story media
     * under the owner's id, group and community avatars by any signed-in user, app updates read-only.
     */
    private class Bucket(val read: (Db, String, List<String>) -> Boolean, val write: (Db, String, List<String>) -> Boolean)

    private val buckets = mapOf(
        "message-attachments" to Bucket(
            read = { db, uid, p -> db.isMember(uid, p.getOrNull(0)) },
            write = { db, uid, p -> p.getOrNull(1) == uid && db.isMember(uid, p.getOrNull(0)) },
        ),
        "profile-avatars" to Bucket(read = { _, _, _ -> true }, write = { _, uid, p -> p.getOrNull(0) == uid }),
        "comms-group-avatars" to Bucket(read = { _, _, _ -> true }, write = { _, _, _ -> true }),
        "comms-update-media" to Bucket(read = { _, _, _ -> true }, write = { _, uid, p -> uid in p }),
        "anonincog-comms-updates" to Bucket(read = { _, _, _ -> true }, write = { _, _, _ -> false }),
    )

    val objects = ConcurrentHashMap<String, Obj>()
    private val uploads = ConcurrentHashMap<String, Upload>()

    fun exists(bucket: String, path: String) = objects.containsKey("$bucket/$path")

    /** Puts an object as the server itself (e.g. a release APK), outside any policy. */
    fun put(bucket: String, path: String, bytes: ByteArray, contentType: String = "application/octet-stream") {
        objects["$bucket/$path"] = Obj(uuid(), bytes, contentType, null)
    }

    fun handle(req: Req, rest: String): Reply {
        val segments = rest.trim('/').split('/')
        return when {
            rest.startsWith("upload/resumable") -> resumable(req, rest.removePrefix("upload/resumable").trim('/'))
            segments[0] == "object" && segments.getOrNull(1) == "sign" -> signed(req, segments.drop(2))
            segments[0] == "object" && segments.getOrNull(1) == "authenticated" -> download(req, segments.drop(2))
            // Every bucket answers Bucket not found on the public path here, so no object is
            // served by a public URL, where the real service serves objects of public buckets on
            // this path without a token.
            segments[0] == "object" && segments.getOrNull(1) == "public" -> throw StorageError(400, "Bucket not found", "Bucket not found")
            segments[0] == "object" && segments.getOrNull(1) == "list" -> list(req, segments[2])
            segments[0] == "object" && segments.size == 2 && req.method == "DELETE" -> delete(req, segments[1])
            segments[0] == "object" && req.method in setOf("POST", "PUT") -> upload(req, segments[1], segments.drop(2).joinToString("/"))
            segments[0] == "object" && req.method in setOf("GET", "HEAD") -> download(req, segments.drop(1))
            else -> throw StorageError(404, "not_found", "Not found")
        }
    }

    private fun user(req: Req): String = backend.auth.userOf(req.bearer, rest = false)
        ?: throw StorageError(403, "Unauthorized", "new row violates row-level security policy")

    private fun bucket(name: String) = buckets[name] ?: throw StorageError(404, "Bucket not found", "Bucket not found")

    private fun checkWrite(uid: String, bucket: String, path: String) {
        if (!bucket(bucket).write(backend.db, uid, path.split('/'))) throw StorageError(403, "Unauthorized", "new row violates row-level security policy")
    }

    private fun store(uid: String, bucket: String, path: String, bytes: ByteArray, type: String, upsert: Boolean): Obj {
        checkWrite(uid, bucket, path)
        val key = "$bucket/$path"
        if (!upsert && objects.containsKey(key)) throw StorageError(409, "Duplicate", "The resource already exists")
        return Obj(objects[key]?.id ?: uuid(), bytes, type, uid).also { objects[key] = it }
    }

    private fun upload(req: Req, bucket: String, path: String): Reply {
        val uid = user(req)
        val stored = store(uid, bucket, path, req.body, req.header("Content-Type") ?: "application/octet-stream",
            upsert = req.method == "PUT" || req.header("x-upsert") == "true")
        return Reply.json(200, obj("Key" to "$bucket/$path", "Id" to stored.id))
    }

    private fun download(req: Req, segments: List<String>): Reply {
        val uid = user(req)
        val bucket = segments[0]
        val path = segments.drop(1).joinToString("/")
        if (!bucket(bucket).read(backend.db, uid, path.split('/'))) throw StorageError(400, "not_found", "Object not found")
        val obj = objects["$bucket/$path"] ?: throw StorageError(400, "not_found", "Object not found")
        return if (req.method == "HEAD") Reply.empty(200) else Reply(200, obj.bytes, obj.contentType)
    }

    private fun delete(req: Req, bucket: String): Reply {
        val uid = user(req)
        val prefixes = (req.json["prefixes"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val removed = prefixes.filter { path ->
            val key = "$bucket/$path"
            objects.containsKey(key) && (objects[key]?.owner == uid || bucket(bucket).write(backend.db, uid, path.split('/'))) && objects.remove(key) != null
        }
        // Each removed object is reported only by name and bucket_id, where the real service
        // returns the full stored object rows.
        return Reply.json(200, JsonArray(removed.map { obj("name" to it, "bucket_id" to bucket) }))
    }

    private fun list(req: Req, bucket: String): Reply {
        val uid = user(req)
        val prefix = req.json.str("prefix").orEmpty().trim('/')
        // Lists every object under the prefix at any depth, named by its path below the prefix,
        // and ignores limit, offset, search and sortBy; the real list returns one level only, with
        // subfolders as entries whose id is null.
        val found = objects.entries.filter { (key, _) -> key.startsWith("$bucket/${if (prefix.isEmpty()) "" else "$prefix/"}") }
            .filter { (key, _) -> bucket(bucket).read(backend.db, uid, key.removePrefix("$bucket/").split('/')) }
        return Reply.json(200, JsonArray(found.map { (key, o) ->
            obj("name" to key.removePrefix("$bucket/").removePrefix("$prefix/"), "id" to o.id, "created_at" to o.createdAt, "updated_at" to o.createdAt,
                "metadata" to mapOf("size" to o.bytes.size, "mimetype" to o.contentType))
        }))
    }

    /** `POST object/sign/<bucket>/<path>` makes a token; `GET` with `?token=` downloads with it. */
    private fun signed(req: Req, segments: List<String>): Reply {
        val bucket = segments[0]
        val path = segments.drop(1).joinToString("/")
        if (req.method == "POST") {
            val uid = user(req)
            if (!bucket(bucket).read(backend.db, uid, path.split('/')) || !exists(bucket, path)) throw StorageError(400, "not_found", "Object not found")
            val exp = Instant.now().epochSecond + (req.json.str("expiresIn")?.toLongOrNull() ?: 60)
            // The token is a base64url claim of bucket/path and expiry joined by a dot to its
            // HMAC, not the JWT the real service signs, so only this stub can verify it.
            val claim = Auth.b64("$bucket/$path|$exp".encodeToByteArray())
            return Reply.json(200, obj("signedURL" to "/object/sign/$bucket/$path?token=$claim.${Auth.b64(backend.auth.hmac(claim))}"))
        }
        val token = req.q("token").orEmpty()
        val claim = token.substringBefore('.')
        val (url, exp) = runCatching { Base64.getUrlDecoder().decode(claim).decodeToString().split('|') }.getOrDefault(listOf("", "0"))
        if (token.substringAfter('.') != Auth.b64(backend.auth.hmac(claim)) || url != "$bucket/$path" || exp.toLong() < Instant.now().epochSecond) {
            throw StorageError(400, "InvalidJWT", "invalid signature")
        }
        val obj = objects["$bucket/$path"] ?: throw StorageError(400, "not_found", "Object not found")
        return Reply(200, obj.bytes, obj.contentType)
    }

    /** TUS 1.0.0: POST creates (201 + absolute Location), HEAD reports the offset, PATCH appends. */
    private fun resumable(req: Req, id: String): Reply {
        val uid = user(req)
        val tus = mapOf("Tus-Resumable" to "1.0.0")
        if (req.method == "OPTIONS") return Reply.empty(204, tus + ("Tus-Version" to "1.0.0"))
        if (id.isEmpty()) {
            val meta = req.header("Upload-Metadata").orEmpty().split(',').associate { entry ->
                val (k, v) = entry.trim().split(' ').let { it[0] to it.getOrElse(1) { "" } }
                k to Base64.getDecoder().decode(v).decodeToString()
            }
            val bucket = meta["bucketName"] ?: throw StorageError(400, "invalid", "bucketName is required")
            val path = meta["objectName"] ?: throw StorageError(400, "invalid", "objectName is required")
            val upsert = req.header("x-upsert") == "true"
            checkWrite(uid, bucket, path)
            if (!upsert && exists(bucket, path)) throw StorageError(409, "Duplicate", "The resource already exists")
            val uploadId = uuid()
            uploads[uploadId] = Upload(bucket, path, req.header("Upload-Length")?.toLongOrNull() ?: 0, meta["contentType"] ?: "application/octet-stream", upsert, uid)
            return Reply.empty(201, tus + ("Location" to "${req.base}/storage/v1/upload/resumable/$uploadId"))
        }
        val upload = uploads[id] ?: throw StorageError(404, "not_found", "Upload not found")
        if (upload.owner != uid) throw StorageError(403, "Unauthorized", "Upload belongs to another user")
        return when (req.method) {
            "HEAD" -> Reply.empty(200, tus + mapOf("Upload-Offset" to upload.data.size().toString(), "Upload-Length" to upload.length.toString(), "Cache-Control" to "no-store"))
            "PATCH" -> {
                if (req.header("Upload-Offset")?.toLongOrNull() != upload.data.size().toLong()) throw StorageError(409, "conflict", "Upload-Offset does not match")
                // The body is appended without checking for the application/offset+octet-stream
                // Content-Type that TUS requires on PATCH.
                upload.data.write(req.body)
                if (upload.data.size().toLong() >= upload.length) {
                    uploads.remove(id)
                    store(uid, upload.bucket, upload.path, upload.data.toByteArray(), upload.contentType, upload.upsert)
                }
                Reply.empty(204, tus + ("Upload-Offset" to upload.data.size().toString()))
            }
            "DELETE" -> { uploads.remove(id); Reply.empty(204, tus) }
            else -> throw StorageError(405, "method_not_allowed", "Method not allowed")
        }
    }
}
