// Stand-in for the app's backend (see ../BackendStandIn.kt): Stories, the "contact updates"
// (section 3.9). A story is a `comms_updates` row that lives 24 hours; who may see it is one
// `comms_update_audience` row per viewer (realtime tells each viewer), chosen from the author's
// trusted contacts by the privacy setting, and that row also records when the viewer saw it. A media
// story starts as a draft whose object the app uploads to `comms-update-media` at the path given.
package standin.backend.rpc

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import standin.backend.Db
import standin.backend.PgError
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.VOID
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str
import standin.backend.uuid
import standin.backend.with

object StoryRpcs {
    private const val UPDATES = "comms_updates"
    private const val AUDIENCE = "comms_update_audience"
    private const val BUCKET = "comms-update-media"
    private val untrusted = setOf("blocked", "revoked", "rejected", "pending", "removed")

    fun register(rpcs: RpcRegistry) {
        rpcs["list_contact_updates_v1"] = { call -> list(call, before = null) }
        rpcs["list_contact_updates_v2"] = { call -> list(call, call.stringOrNull("p_before")?.let(Instant::parse)) }
        rpcs["mark_comms_update_seen_v1"] = ::markSeen
        rpcs["list_contact_activity_v1"] = ::activity
        rpcs["create_comms_update_v1"] = ::createText
        rpcs["create_comms_update_media_draft_v3"] = ::createDraft
        rpcs["publish_comms_update_media_v3"] = ::publish
        rpcs["cancel_comms_update_media_draft_v3"] = ::cancel
    }

    /** The caller's contacts: either side of a `contacts` or `hub_contacts` row that is not blocked or pending. */
    private fun contactsOf(db: Db, uid: String): Set<String> = listOf("contacts", "hub_contacts").flatMap { table ->
        db.select(table) { row ->
            (row.str("owner_user_id") == uid || row.str("contact_user_id") == uid) &&
                row.str("trust_status")?.lowercase() !in untrusted && row.str("status")?.lowercase() !in untrusted
        }.mapNotNull { if (it.str("owner_user_id") == uid) it.str("contact_user_id") else it.str("owner_user_id") }
    }.filter { it != uid }.toSet()

    /** The viewers that p_privacy picks: every contact, only the selected ones, or all but the excluded ones. */
    private fun audience(call: RpcCall, uid: String): Set<String> {
        val contacts = contactsOf(call.db, uid)
        return when (val privacy = call.string("p_privacy")) {
            "contacts" -> contacts
            "selected" -> contacts intersect call.strings("p_selected_user_ids").toSet()
            "exclude" -> contacts - call.strings("p_excluded_user_ids").toSet()
            else -> throw PgError(400, "22023", "unknown privacy \"$privacy\"")
        }
    }

    private fun live(row: JsonObject, now: Instant) = row.str("status") == "published" && Instant.parse(row.str("expires_at")).isAfter(now)

    /** Publishes [update] now, for 24 hours, to the viewers stored on it. */
    private fun publishRow(db: Db, update: JsonObject, sizeBytes: Long?): JsonObject {
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        val published = db.update(UPDATES, { it.str("id") == update.str("id") }) {
            it.with("status" to "published", "created_at" to now.toString(), "expires_at" to now.plus(24, ChronoUnit.HOURS).toString(), "media_size_bytes" to sizeBytes)
        }.single()
        (update["viewers"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }.forEach { viewer ->
            db.insert(AUDIENCE, obj("update_id" to update.str("id"), "user_id" to viewer, "viewer_user_id" to viewer, "author_user_id" to update.str("author_user_id"), "seen_at" to null))
        }
        return published
    }

    private fun newUpdate(call: RpcCall, uid: String, kind: String, status: String, path: String? = null, mime: String? = null): JsonObject {
        val id = uuid()
        return call.db.insert(UPDATES, obj(
            "id" to id, "author_user_id" to uid, "body" to call.stringOrNull("p_body")?.trim().orEmpty(), "media_kind" to kind,
            "media_path" to path?.replace("{id}", id), "media_mime_type" to mime, "media_size_bytes" to null, "privacy" to call.string("p_privacy"),
            "viewers" to audience(call, uid).toList(), "status" to status, "created_at" to nowIso(), "expires_at" to nowIso(),
        ))
    }

    private fun createText(call: RpcCall) = VOID.also {
        val uid = call.user()
        if (call.stringOrNull("p_body").isNullOrBlank()) throw PgError(400, "22023", "A text story needs a body")
        publishRow(call.db, newUpdate(call, uid, "text", "draft"), null)
    }

    /** A draft whose media the app uploads to `<uid>/<update id>.<jpg|mp4>` in the story bucket. */
    private fun createDraft(call: RpcCall): JsonArray {
        val uid = call.user()
        val (ext, mime) = when (call.string("p_media_kind")) {
            "photo" -> "jpg" to "image/jpeg"
            "video" -> "mp4" to "video/mp4"
            else -> throw PgError(400, "22023", "media kind must be photo or video")
        }
        val draft = newUpdate(call, uid, call.string("p_media_kind"), "draft", "$uid/{id}.$ext", mime)
        return JsonArray(listOf(obj("update_id" to draft.str("id"), "media_path" to draft.str("media_path"), "media_mime_type" to mime)))
    }

    /** Publishes the caller's draft once its object is in storage and within the kind's size limit. */
    private fun publish(call: RpcCall): JsonPrimitive {
        val uid = call.user()
        val draft = call.db.first(UPDATES) { it.str("id") == call.string("p_update_id") && it.str("author_user_id") == uid && it.str("status") == "draft" }
            ?: throw PgError(400, "P0002", "media draft not found")
        val stored = call.backend.storage.objects["$BUCKET/${draft.str("media_path")}"] ?: throw PgError(400, "P0002", "media was not uploaded")
        val limit = if (draft.str("media_kind") == "photo") 12_000_000 else 120_000_000
        if (stored.bytes.isEmpty() || stored.bytes.size > limit) throw PgError(400, "22023", "media size is out of bounds")
        publishRow(call.db, draft, stored.bytes.size.toLong())
        return JsonPrimitive(true)
    }

    /** Drops the caller's unpublished draft and any object uploaded for it. */
    private fun cancel(call: RpcCall) = VOID.also {
        val uid = call.user()
        call.db.delete(UPDATES) { it.str("id") == call.string("p_update_id") && it.str("author_user_id") == uid && it.str("status") == "draft" }
            .forEach { call.backend.storage.objects.remove("$BUCKET/${it.str("media_path")}") }
    }

    /** Live stories the caller wrote or may see, newest first, older than [before] when paging. */
    private fun list(call: RpcCall, before: Instant?): JsonArray {
        val uid = call.user()
        val now = Instant.now()
        val limit = (call.long("p_limit") ?: 50).toInt().coerceIn(1, 200)
        val seen = call.db.select(AUDIENCE) { it.str("user_id") == uid }.associate { it.str("update_id") to (it.str("seen_at") != null) }
        val rows = call.db.select(UPDATES) { row ->
            live(row, now) && (row.str("author_user_id") == uid || row.str("id") in seen) &&
                (before == null || Instant.parse(row.str("created_at")).isBefore(before))
        }.sortedByDescending { Instant.parse(it.str("created_at")) }.take(limit)
        return JsonArray(rows.map { row ->
            val author = row.str("author_user_id")!!
            val (name, callsign) = GroupRpcs.person(call, author)
            obj(
                "update_id" to row.str("id"), "author_user_id" to author, "author_display_name" to name, "author_callsign" to callsign.orEmpty(),
                "body" to row.str("body").orEmpty(), "media_kind" to row.str("media_kind"), "media_path" to row.str("media_path"),
                "media_mime_type" to row.str("media_mime_type"), "media_size_bytes" to (row["media_size_bytes"] as? JsonPrimitive)?.longOrNull,
                "created_at" to row.str("created_at"), "expires_at" to row.str("expires_at"),
                "seen" to (author == uid || seen[row.str("id")] == true), "own" to (author == uid),
            )
        })
    }

    /** Records that the caller, a viewer of the story, saw it (the first time counts). */
    private fun markSeen(call: RpcCall) = VOID.also {
        val uid = call.user()
        val id = call.string("p_update_id")
        call.db.update(AUDIENCE, { it.str("update_id") == id && it.str("user_id") == uid && it.str("seen_at") == null }) { it.with("seen_at" to nowIso()) }
    }

    /** The caller's contacts' recent doings, which here are the stories they shared with the caller. */
    private fun activity(call: RpcCall): JsonArray {
        val uid = call.user()
        val now = Instant.now()
        val limit = (call.long("p_limit") ?: 20).toInt().coerceIn(1, 200)
        val mine = call.db.select(AUDIENCE) { it.str("user_id") == uid }.mapNotNull { it.str("update_id") }.toSet()
        return JsonArray(call.db.select(UPDATES) { live(it, now) && it.str("id") in mine }
            .sortedByDescending { Instant.parse(it.str("created_at")) }.take(limit).map { row ->
                val (name, callsign) = GroupRpcs.person(call, row.str("author_user_id")!!)
                obj(
                    "activity_id" to row.str("id"), "author_user_id" to row.str("author_user_id"), "author_display_name" to name,
                    "author_callsign" to callsign.orEmpty(), "kind" to "story_${row.str("media_kind")}", "body" to row.str("body").orEmpty(),
                    "created_at" to row.str("created_at"),
                )
            })
    }
}
