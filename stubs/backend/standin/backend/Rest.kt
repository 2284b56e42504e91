// Stand-in for the app's backend (see BackendStandIn.kt): the PostgREST subset the app uses
// (/rest/v1/<table> and /rest/v1/rpc/<name>), with row visibility per signed-in user.
package standin.backend

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Serves the PostgREST subset over the in-memory database. Table calls resolve the caller from the
 * bearer token, build one row predicate from the query filters, and run reads, inserts, upserts,
 * updates and deletes inside db.transaction, checked against the table definition's visibility and
 * writability rules. Calls under rpc/ go to handlers registered on the backend.
 */
class Rest(private val backend: BackendStandIn) {
    private val db get() = backend.db

    fun handle(req: Req, rest: String): Reply {
        val uid = backend.auth.userOf(req.bearer, rest = true)
        if (rest.startsWith("rpc/")) return rpc(req, rest.removePrefix("rpc/"), uid)
        val table = rest.trim('/')
        val def = db.schema[table]
            ?: throw PgError(404, "PGRST205", "Could not find the table 'public.$table' in the schema cache")
        val where = filters(req)
        val prefer = req.headers.getAll("Prefer").orEmpty().flatMap { it.split(',') }.map { it.trim() }
        val representation = "return=representation" in prefer
        return when (req.method) {
            "GET", "HEAD" -> read(req, def, table, uid, where)
            "POST" -> {
                val user = uid ?: throw PgError(401, "42501", "permission denied for table $table")
                val body = Json.parseToJsonElement(req.text.ifBlank { "[]" })
                val rows = (if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject))
                    .map { row -> def.userColumn?.takeIf { row.str(it) == null }?.let { row.with(it to user) } ?: row }
                val conflict = req.q("on_conflict")?.split(',')?.map { it.trim() } ?: def.key
                val upsert = prefer.any { it.startsWith("resolution=") }
                val written = db.transaction {
                    rows.mapNotNull { row ->
                        val full = withDefaults(table, row)
                        if (!def.writable(this, user, full)) throw rls(table)
                        if (!upsert) return@mapNotNull insert(table, full)
                        val existing = first(table) { old -> conflict.all { old.str(it) == full.str(it) } }
                        if (existing != null && !def.writable(this, user, existing)) throw rls(table)
                        upsert(table, full, conflict, merge = "resolution=merge-duplicates" in prefer)
                    }
                }
                if (representation) shape(req, written, 201) else Reply.empty(201)
            }
            "PATCH" -> {
                val user = uid ?: throw PgError(401, "42501", "permission denied for table $table")
                val patch = req.json
                val changed = db.transaction {
                    val targets = select(table) { def.visible(this, user, it) && where(it) }
                    targets.forEach { if (!def.writable(this, user, JsonObject(it + patch))) throw rls(table) }
                    update(table, { row -> targets.any { it === row } }) { JsonObject(it + patch) }
                }
                if (representation) shape(req, changed, 200) else Reply.empty(204)
            }
            "DELETE" -> {
                val user = uid ?: throw PgError(401, "42501", "permission denied for table $table")
                val gone = db.transaction { delete(table) { def.visible(this, user, it) && def.writable(this, user, it) && where(it) } }
                if (representation) shape(req, gone, 200) else Reply.empty(204)
            }
            else -> throw PgError(405, "PGRST117", "Unsupported HTTP method: ${req.method}")
        }
    }

    private fun rls(table: String) = PgError(403, "42501", "new row violates row-level security policy for table \"$table\"")

    private fun read(req: Req, def: TableDef, table: String, uid: String?, where: (JsonObject) -> Boolean): Reply {
        val all = db.transaction { select(table) { def.visible(this, uid, it) && where(it) } }
        val sorted = order(req.q("order"), all)
        val offset = req.q("offset")?.toIntOrNull() ?: 0
        val page = sorted.drop(offset).let { rows -> req.q("limit")?.toIntOrNull()?.let { rows.take(it) } ?: rows }
        // Any count= preference gives the exact row count, unlike PostgREST, where count=planned
        // and count=estimated return an estimate.
        val total = if (req.headers.getAll("Prefer").orEmpty().any { "count=" in it }) all.size.toString() else "*"
        val range = if (page.isEmpty()) "*/$total" else "$offset-${offset + page.size - 1}/$total"
        if (req.method == "HEAD") return Reply.empty(200, mapOf("Content-Range" to range))
        val reply = shape(req, page, 200)
        return Reply(reply.status, reply.body, reply.type, reply.headers + ("Content-Range" to range))
    }

    /** The rows as JSON with the `select` columns, or one object when the Accept header asks. */
    private fun shape(req: Req, rows: List<JsonObject>, status: Int): Reply {
        val columns = req.q("select")?.let(::columns)
        val out = rows.map { row -> columns?.let { cols -> JsonObject(cols.associate { (alias, col) -> alias to (row[col] ?: JsonNull) }) } ?: row }
        if (req.header("Accept")?.contains("vnd.pgrst.object") == true) {
            if (out.size != 1) throw PgError(406, "PGRST116", "JSON object requested, multiple (or no) rows returned",
                "The result contains ${out.size} rows")
            return Reply.json(status, out.single())
        }
        return Reply.json(status, JsonArray(out))
    }

    /** `select=a,b:c,d::text`; null for `*`. Embedded resources (`x(...)`) are left out. */
    private fun columns(select: String): List<Pair<String, String>>? {
        val items = split(select).map { it.trim() }.filter { it.isNotEmpty() && '(' !in it }
        if (items.isEmpty() || "*" in items) return null
        return items.map { item ->
            val plain = item.substringBefore("::")
            if (':' in plain) plain.substringBefore(':') to plain.substringAfter(':') else plain to plain
        }
    }

    private fun order(spec: String?, rows: List<JsonObject>): List<JsonObject> {
        if (spec.isNullOrBlank()) return rows
        val comparators = spec.split(',').map { term ->
            val parts = term.trim().split('.')
            val column = parts[0]
            val desc = "desc" in parts
            val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else desc
            Comparator<JsonObject> { a, b ->
                val x = a[column]?.takeUnless { it is JsonNull }
                val y = b[column]?.takeUnless { it is JsonNull }
                when {
                    x == null && y == null -> 0
                    x == null -> if (nullsFirst) -1 else 1
                    y == null -> if (nullsFirst) 1 else -1
                    else -> compare(x, text(y)).let { if (desc) -it else it }
                }
            }
        }
        return rows.sortedWith(comparators.reduce { a, b -> a.then(b) })
    }

    // ---- filters ----

    private val reserved = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

    /** Every query filter of [req] ANDed, including `or=(...)`, `and=(...)` and `not.` forms. */
    fun filters(req: Req): (JsonObject) -> Boolean {
        val tests = req.query.filter { it.first !in reserved }.map { (key, value) ->
            when (key) {
                "or", "and", "not.or", "not.and" -> logic(key, value.removeSurrounding("(", ")"))
                else -> condition(key, value)
            }
        }
        return { row -> tests.all { it(row) } }
    }

    private fun logic(op: String, inner: String): (JsonObject) -> Boolean {
        val parts = split(inner).map { term(it.trim()) }
        val test: (JsonObject) -> Boolean = if (op.endsWith("or")) { row -> parts.any { it(row) } } else { row -> parts.all { it(row) } }
        return if (op.startsWith("not.")) { row -> !test(row) } else test
    }

    /** One term inside or/and: `col.op.value`, or a nested `and(...)` / `or(...)`. */
    private fun term(term: String): (JsonObject) -> Boolean {
        Regex("""^(not\.)?(and|or)\((.*)\)$""").matchEntire(term)?.let { m ->
            return logic((m.groupValues[1]) + m.groupValues[2], m.groupValues[3])
        }
        return condition(term.substringBefore('.'), term.substringAfter('.'))
    }

    /** `column` compared by `op.value` (eq, neq, gt, gte, lt, lte, like, ilike, is, in, cs), maybe `not.`-negated. */
    fun condition(column: String, spec: String): (JsonObject) -> Boolean {
        if (spec.startsWith("not.")) return condition(column, spec.removePrefix("not.")).let { t -> { row -> !t(row) } }
        val op = spec.substringBefore('.')
        val value = spec.substringAfter('.', "")
        return { row ->
            val cell = row[column]
            val present = cell != null && cell !is JsonNull
            when (op) {
                "eq" -> present && compare(cell!!, value) == 0
                "neq" -> present && compare(cell!!, value) != 0
                "gt" -> present && compare(cell!!, value) > 0
                "gte" -> present && compare(cell!!, value) >= 0
                "lt" -> present && compare(cell!!, value) < 0
                "lte" -> present && compare(cell!!, value) <= 0
                "like" -> present && like(text(cell!!), value, false)
                "ilike" -> present && like(text(cell!!), value, true)
                "is" -> when (value.lowercase()) {
                    "null" -> !present
                    "true" -> present && text(cell!!) == "true"
                    "false" -> present && text(cell!!) == "false"
                    else -> false
                }
                "in" -> present && split(value.removeSurrounding("(", ")")).any { compare(cell!!, it.trim().removeSurrounding("\"")) == 0 }
                "cs" -> present && cell is JsonArray && split(value.removeSurrounding("{", "}")).all { v -> cell.any { text(it) == v.trim().removeSurrounding("\"") } }
                else -> throw PgError(400, "PGRST100", "\"failed to parse filter ($op.$value)\"")
            }
        }
    }

    // ---- RPC ----

    private fun rpc(req: Req, name: String, uid: String?): Reply {
        val handler = backend.rpcs[name]
        val params = if (req.method == "GET") JsonObject(req.query.associate { it.first to JsonPrimitive(it.second) }) else req.json
        if (handler == null) {
            throw PgError(404, "PGRST202", "Could not find the function public.$name(${params.keys.sorted().joinToString(", ")}) in the schema cache",
                "Searched for the function public.$name with parameters ${params.keys.sorted().joinToString(", ")} or with a single unnamed json/jsonb parameter, but no matches were found in the schema cache.")
        }
        val result = db.transaction { handler(RpcCall(name, params, uid, backend)) }
        if (req.header("Accept")?.contains("vnd.pgrst.object") == true && result is JsonArray) {
            if (result.size != 1) throw PgError(406, "PGRST116", "JSON object requested, multiple (or no) rows returned")
            return Reply.json(200, result.single())
        }
        return Reply.json(200, result)
    }

    companion object {
        /** Splits on commas outside parentheses, braces and double quotes. */
        fun split(text: String): List<String> {
            val out = mutableListOf<String>()
            var depth = 0
            var quoted = false
            val current = StringBuilder()
            for (c in text) {
                when {
                    c == '"' -> { quoted = !quoted; current.append(c) }
                    quoted -> current.append(c)
                    c == '(' || c == '{' -> { depth++; current.append(c) }
                    c == ')' || c == '}' -> { depth--; current.append(c) }
                    c == ',' && depth == 0 -> { out += current.toString(); current.clear() }
                    else -> current.append(c)
                }
            }
            if (current.isNotEmpty() || out.isNotEmpty()) out += current.toString()
            return out
        }

        fun text(element: JsonElement): String = when (element) {
            is JsonPrimitive -> element.contentOrNull ?: "null"
            else -> element.toString()
        }

        private fun instant(text: String): Instant? =
            runCatching { OffsetDateTime.parse(text.replace(' ', 'T')).toInstant() }.getOrNull()

        /** Numbers as numbers, timestamps as instants, everything else as text. */
        fun compare(cell: JsonElement, value: String): Int {
            val left = text(cell)
            val a = left.toBigDecimalOrNull()
            val b = value.toBigDecimalOrNull()
            if (a != null && b != null) return a.compareTo(b)
            val x = instant(left)
            val y = instant(value)
            if (x != null && y != null) return x.compareTo(y)
            return left.compareTo(value)
        }

        /**
         * Only * and % act as wildcards. PostgreSQL LIKE also treats _ as any single character and
         * a backslash as an escape, but here both match literally.
         */
        fun like(text: String, pattern: String, ignoreCase: Boolean): Boolean {
            val regex = pattern.split('*', '%').joinToString(".*") { Regex.escape(it) }
            return Regex(regex, if (ignoreCase) setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL) else setOf(RegexOption.DOT_MATCHES_ALL)).matches(text)
        }
    }
}
