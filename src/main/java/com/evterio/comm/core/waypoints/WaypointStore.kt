/*
 * Keeps all waypoints as one JSON list string in the injected persistence, decoding it fresh on
 * every call and re-encoding the whole list on each change. Every public method is synchronized on
 * the store, so each read-modify-write runs as one step within this instance. Changes go through
 * save or update, and only save applies the entitlement limit.
 */
package com.evterio.comm.core.waypoints

import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class WaypointStore(
    private val persistence: WaypointStringPersistence,
    private val entitlements: WaypointEntitlementProvider = CurrentBuildWaypointEntitlements,
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) {
    private val serializer = ListSerializer(CommsWaypoint.serializer())

    // Favorites come first, then case-insensitive name order, e.g. favorite "zulu", then "Alpha",
    // then "bravo".
    @Synchronized
    fun all(): List<CommsWaypoint> =
        decode(persistence.read()).sortedWith(compareByDescending<CommsWaypoint> { it.favorite }.thenBy { it.name.lowercase() })

    @Synchronized
    fun get(id: String): CommsWaypoint? =
        all().firstOrNull { it.waypointId == id }

    @Synchronized
    fun create(
        name: String,
        latitude: Double,
        longitude: Double,
        altitudeMeters: Double? = null,
        accuracyMeters: Double? = null,
        category: String = "Saved",
        note: String? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): WaypointSaveResult = try {
        // Name and category are trimmed, a blank category becomes "Saved" and a blank note becomes
        // null. The fresh random id always sends this down save's new-row path.
        save(
            CommsWaypoint(
                waypointId = UUID.randomUUID().toString(),
                name = name.trim(),
                latitude = latitude,
                longitude = longitude,
                altitudeMeters = altitudeMeters,
                accuracyMeters = accuracyMeters,
                category = category.trim().ifBlank { "Saved" },
                note = note?.trim()?.takeIf { it.isNotBlank() },
                createdAtEpochMs = nowEpochMs,
                updatedAtEpochMs = nowEpochMs,
            ),
        )
    } catch (e: IllegalArgumentException) {
        WaypointSaveResult.Rejected("WAYPOINT_INVALID")
    }

    @Synchronized
    fun saveReceived(
        payload: WaypointChatPayload,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): WaypointSaveResult {
        // Looking up the payload id lets a resend replace the same row while keeping the local
        // creation time, favorite flag, shared scope and folder.
        val existing = get(payload.waypointId)
        val waypoint = try {
            // A first-seen creation time later than now is clamped, e.g. created 5000 with now
            // 3000 stores 3000.
            CommsWaypoint(
                waypointId = payload.waypointId,
                name = payload.name,
                latitude = payload.latitude,
                longitude = payload.longitude,
                altitudeMeters = payload.altitudeMeters,
                accuracyMeters = payload.accuracyMeters,
                category = payload.category,
                note = payload.note,
                sourceApp = payload.sourceApp,
                sourceEventRef = payload.sourceEventRef,
                createdAtEpochMs = existing?.createdAtEpochMs ?: payload.createdAtEpochMs.coerceAtMost(nowEpochMs),
                updatedAtEpochMs = nowEpochMs,
                favorite = existing?.favorite ?: false,
                sharedScope = existing?.sharedScope,
                teamId = payload.teamId,
                folderId = existing?.folderId,
            )
        } catch (e: IllegalArgumentException) {
            return WaypointSaveResult.Rejected("WAYPOINT_INVALID")
        }
        return save(waypoint)
    }

    @Synchronized
    fun save(waypoint: CommsWaypoint): WaypointSaveResult {
        val rows = decode(persistence.read()).toMutableList()
        val existingIndex = rows.indexOfFirst { it.waypointId == waypoint.waypointId }
        val limit = entitlements.savedWaypointLimit()
        // The limit only blocks new ids: with a limit of 50 and 50 rows, a new id is rejected but
        // an existing id is still replaced. A null limit means no cap.
        if (existingIndex < 0 && limit != null && rows.size >= limit) {
            return WaypointSaveResult.Rejected("WAYPOINT_LIMIT_REACHED")
        }
        if (existingIndex < 0) {
            rows += waypoint
        } else {
            rows[existingIndex] = waypoint
        }
        persist(rows)
        return WaypointSaveResult.Saved(waypoint)
    }

    // A blank new name keeps the old name, yet the update time still advances.
    @Synchronized
    fun rename(id: String, name: String, nowEpochMs: Long = System.currentTimeMillis()): CommsWaypoint? =
        update(id) { it.copy(name = name.trim().ifBlank { it.name }, updatedAtEpochMs = nowEpochMs) }

    @Synchronized
    fun setFavorite(id: String, favorite: Boolean, nowEpochMs: Long = System.currentTimeMillis()): CommsWaypoint? =
        update(id) { it.copy(favorite = favorite, updatedAtEpochMs = nowEpochMs) }

    @Synchronized
    fun delete(id: String): Boolean {
        val rows = decode(persistence.read()).toMutableList()
        val removed = rows.removeAll { it.waypointId == id }
        if (removed) persist(rows)
        return removed
    }

    @Synchronized
    fun search(query: String): List<CommsWaypoint> {
        val q = query.trim().lowercase()
        // A blank query returns the full sorted list; otherwise matching is a lower-cased
        // substring test on name, category and note.
        if (q.isBlank()) return all()
        return all().filter {
            it.name.lowercase().contains(q) ||
                it.category.lowercase().contains(q) ||
                (it.note ?: "").lowercase().contains(q)
        }
    }

    @Synchronized
    private fun update(id: String, transform: (CommsWaypoint) -> CommsWaypoint): CommsWaypoint? {
        val rows = decode(persistence.read()).toMutableList()
        val index = rows.indexOfFirst { it.waypointId == id }
        // Both a missing id and a transform that throws IllegalArgumentException return null
        // without writing.
        if (index < 0) return null
        val updated = try {
            transform(rows[index])
        } catch (e: IllegalArgumentException) {
            return null
        }
        // The transform must keep the id; otherwise require throws before anything is persisted.
        require(updated.waypointId == id)
        rows[index] = updated
        persist(rows)
        return updated
    }

    private fun decode(raw: String?): List<CommsWaypoint> {
        if (raw.isNullOrBlank()) return emptyList()
        // Text that fails to decode is treated as an empty list rather than raising.
        return runCatching { json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
    }

    private fun persist(rows: List<CommsWaypoint>) {
        persistence.write(json.encodeToString(serializer, rows))
    }
}
