// Stand-in for the app's backend (see BackendStandIn.kt): the RPC registry that each area file
// under rpc/ fills (notes/backend.md section 3).
package standin.backend

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** One RPC call: its JSON parameters, the caller (null for the anonymous key) and the backend. */
class RpcCall(val name: String, val params: JsonObject, val uid: String?, val backend: BackendStandIn) {
    val db: Db get() = backend.db

    /** The signed-in caller, or the error PostgREST gives a function that needs one. */
    fun user(): String = uid ?: throw PgError(401, "42501", "authentication required")

    fun string(key: String): String = stringOrNull(key) ?: throw PgError(400, "22023", "$key is required")
    fun stringOrNull(key: String): String? = (params[key] as? JsonPrimitive)?.contentOrNull
    fun bool(key: String): Boolean? = (params[key] as? JsonPrimitive)?.booleanOrNull
    fun long(key: String): Long? = (params[key] as? JsonPrimitive)?.longOrNull
    fun obj(key: String): JsonObject? = params[key] as? JsonObject
    fun array(key: String): JsonArray = params[key] as? JsonArray ?: JsonArray(emptyList())
    fun strings(key: String): List<String> = array(key).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}

typealias RpcHandler = (RpcCall) -> JsonElement

/**
 * Functions by name. A name nobody registered answers PGRST202, so the app's legacy fallbacks
 * run. Handlers run inside [Db.transaction]; they return the JSON body (`JsonNull` for void).
 */
class RpcRegistry {
    private val handlers = ConcurrentHashMap<String, RpcHandler>()
    operator fun set(name: String, handler: RpcHandler) { handlers[name] = handler }
    operator fun get(name: String): RpcHandler? = handlers[name]
    val names: Set<String> get() = handlers.keys
}

val VOID: JsonElement = JsonNull
