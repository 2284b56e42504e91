// Stand-in for the app's backend (see BackendStandIn.kt): the in-memory tables.
package standin.backend

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject

/** One row change, as realtime reports it. */
class Change(val table: String, val type: String, val record: JsonObject?, val old: JsonObject?)

/**
 * What a table is to PostgREST: its key (duplicate check and default upsert target), who may see a
 * row (as row-level security would; `uid` is null for the anonymous key) and who may write it
 * through `/rest/v1` (RPCs write as the database itself). [userColumn] defaults to the caller's
 * id, [stamped] columns to the current time on insert. [written] is the table's trigger: what the
 * database does after a row is inserted or updated, however it was written.
 */
class TableDef(
    val key: List<String>,
    val stamped: List<String> = emptyList(),
    val userColumn: String? = null,
    val visible: (db: Db, uid: String?, row: JsonObject) -> Boolean,
    val writable: (db: Db, uid: String, row: JsonObject) -> Boolean = { _, _, _ -> false },
    val written: (db: Db, row: JsonObject) -> Unit = { _, _ -> },
)

/**
 * Tables as lists of JSON rows. Every write goes through here, so realtime hears each one, whether
 * it came from REST or an RPC. One lock serialises all access; [transaction] holds it across the
 * several steps of an RPC.
 */
class Db {
    val schema: MutableMap<String, TableDef> = Tables.standard().toMutableMap()
    private val tables = HashMap<String, MutableList<JsonObject>>()
    val listeners = CopyOnWriteArrayList<(Change) -> Unit>()

    fun <T> transaction(block: Db.() -> T): T = synchronized(this) { block() }

    private fun rows(table: String) = tables.getOrPut(table) { mutableListOf() }

    fun select(table: String, where: (JsonObject) -> Boolean = { true }): List<JsonObject> =
        synchronized(this) { rows(table).filter(where) }

    fun first(table: String, where: (JsonObject) -> Boolean): JsonObject? = select(table, where).firstOrNull()

    /** Fills the key's `id` and the stamped columns when absent. */
    fun withDefaults(table: String, row: JsonObject): JsonObject {
        val def = schema[table] ?: return row
        var out = row
        if ("id" in def.key && out.str("id") == null) out = out.with("id" to uuid())
        def.stamped.filter { out.str(it) == null }.forEach { out = out.with(it to nowIso()) }
        return out
    }

    private fun keyOf(table: String, row: JsonObject, key: List<String>) = key.map { row.str(it) }

    /** Inserts one row; a row with the same key fails with 23505 as Postgres would. */
    fun insert(table: String, row: JsonObject): JsonObject = synchronized(this) {
        val full = withDefaults(table, row)
        val key = schema[table]?.key.orEmpty()
        if (key.isNotEmpty() && rows(table).any { keyOf(table, it, key) == keyOf(table, full, key) }) {
            throw PgError(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"",
                "Key (${key.joinToString()})=(${keyOf(table, full, key).joinToString()}) already exists.")
        }
        rows(table) += full
        emit(Change(table, "INSERT", full, null))
        full
    }

    /**
     * Inserts, or on a row with the same [conflict] columns merges into it ([merge]) or leaves it
     * ([merge] false, PostgREST's ignore-duplicates, which returns nothing for it).
     */
    fun upsert(table: String, row: JsonObject, conflict: List<String> = schema[table]?.key.orEmpty(), merge: Boolean = true): JsonObject? =
        synchronized(this) {
            val existing = if (conflict.isEmpty()) null else rows(table).firstOrNull { keyOf(table, it, conflict) == keyOf(table, row, conflict) }
            when {
                existing == null -> insert(table, row)
                !merge -> null
                else -> replace(table, existing, JsonObject(existing + row))
            }
        }

    /** Changes every row matching [where] to what [change] makes of it; returns the new rows. */
    fun update(table: String, where: (JsonObject) -> Boolean, change: (JsonObject) -> JsonObject): List<JsonObject> =
        synchronized(this) { rows(table).filter(where).map { replace(table, it, change(it)) } }

    fun delete(table: String, where: (JsonObject) -> Boolean): List<JsonObject> = synchronized(this) {
        val gone = rows(table).filter(where)
        rows(table).removeAll { row -> gone.any { it === row } }
        gone.forEach { emit(Change(table, "DELETE", null, it)) }
        gone
    }

    private fun replace(table: String, old: JsonObject, new: JsonObject): JsonObject {
        val list = rows(table)
        val index = list.indexOfFirst { it === old }
        list[index] = new
        emit(Change(table, "UPDATE", new, old))
        return new
    }

    private fun emit(change: Change) {
        listeners.forEach { runCatching { it(change) } }
        change.record?.let { schema[change.table]?.written?.invoke(this, it) }
    }

    /** Whether [uid] is a member of [conversationId] (conversation_members). */
    fun isMember(uid: String?, conversationId: String?): Boolean =
        uid != null && conversationId != null &&
            first("conversation_members") { it.str("conversation_id") == conversationId && it.str("user_id") == uid } != null
}
