// Stand-in for the app's backend: one small in-memory server on 127.0.0.1 that answers what the
// app's code asks of its Supabase projects (auth, PostgREST tables and RPCs, realtime, storage,
// edge functions, the calls project and its TURN call) and of the weather services, as
// /work/shared/notes/backend.md describes them. The app reaches it through the `comm.endpoint`
// setting (com.evterio.comm.data.remote.Endpoint): there "https://<host>/<path>" becomes
// "<this server>/<host>/<path>", so the first path segment names the service asked.
package standin.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import standin.backend.rpc.RpcAreas

class BackendStandIn private constructor(port: Int) {
    val db = Db()
    val auth = Auth(this)
    val rest = Rest(this)
    val rpcs = RpcRegistry().also { registry -> RpcAreas.all.forEach { register -> register(registry) } }
    val realtime = Realtime(this)
    val storage = Storage(this)
    val functions = Functions(this)

    private val server: EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        intercept(ApplicationCallPipeline.Call) { serve(context) }
    }

    /**
     * The last requests answered ("METHOD /path -> status"), newest last; printed as they come when
     * the system property `standin.verbose` is set.
     */
    val requests = java.util.concurrent.ConcurrentLinkedDeque<String>()

    /** Where the server listens, e.g. `http://127.0.0.1:54321`; the value for `comm.endpoint`. */
    lateinit var url: String
        private set

    fun stop() = server.stop(100, 1_000)

    private suspend fun serve(call: ApplicationCall) {
        val segments = call.request.path().trim('/').split('/').filter { it.isNotEmpty() }.map { it.decodeURLPart() }
        // "/<host>/..." as Endpoint writes it; a path without a host segment is the main project.
        val host = segments.firstOrNull()?.takeIf { '.' in it }
        val path = (if (host != null) segments.drop(1) else segments).joinToString("/")
        if (path == "realtime/v1/websocket") {
            call.respond(realtime.upgrade(call.request.headers["Sec-WebSocket-Key"].orEmpty()))
            return
        }
        val req = Req(
            method = call.request.httpMethod.value,
            host = host,
            path = path,
            query = call.request.queryParameters.entries().flatMap { (k, vs) -> vs.map { k to it } },
            headers = call.request.headers,
            body = if (call.request.httpMethod.value in setOf("GET", "HEAD", "OPTIONS")) ByteArray(0) else call.receive<ByteArray>(),
            base = url + (host?.let { "/$it" } ?: ""),
        )
        val reply = try {
            route(req)
        } catch (error: HttpError) {
            error.reply()
        } catch (error: SerializationException) {
            PgError(400, "PGRST102", "Invalid JSON: ${error.message}").reply()
        } catch (error: IllegalArgumentException) {
            PgError(400, "PGRST102", error.message ?: "Bad request").reply()
        } catch (error: Exception) {
            // A fault in the stand-in itself: answered as Postgres would an internal error, and shown.
            error.printStackTrace()
            PgError(500, "XX000", "stand-in failure: $error").reply()
        }
        val line = "${req.method} /${listOfNotNull(host, path).joinToString("/")} -> ${reply.status}"
        requests.addLast(line)
        while (requests.size > 1000) requests.pollFirst()
        if (System.getProperty("standin.verbose") != null) println("stand-in: $line")
        reply.headers.forEach { (name, value) -> call.response.header(name, value) }
        if (reply.body == null || req.method == "HEAD") call.respond(HttpStatusCode.fromValue(reply.status))
        else call.respondBytes(reply.body, ContentType.parse(reply.type), HttpStatusCode.fromValue(reply.status))
    }

    private fun route(req: Req): Reply {
        if (req.host in Weather.HOSTS) return Weather.handle(req)
        val service = req.path.substringBefore('/', req.path)
        val sub = req.path.substringAfter("$service/v1", "").trim('/')
        return when (service) {
            "auth" -> auth.handle(req, sub)
            "rest" -> rest.handle(req, sub)
            "storage" -> storage.handle(req, sub)
            "functions" -> functions.handle(req, sub)
            else -> Reply.json(404, obj("message" to "no route for /${req.path}"))
        }
    }

    companion object {
        /** Starts a stand-in on 127.0.0.1, on [port] or, with 0, on a free one. */
        fun start(port: Int = 0): BackendStandIn {
            val standIn = BackendStandIn(port)
            standIn.server.start(wait = false)
            val bound = runBlocking { standIn.server.engine.resolvedConnectors().first().port }
            standIn.url = "http://127.0.0.1:$bound"
            return standIn
        }
    }
}

/** Runs the stand-in by itself until killed, on the port given as argument or `-Dstandin.port` (default 54321). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("standin.port")?.toIntOrNull() ?: 54321
    val standIn = BackendStandIn.start(port)
    println("Backend stand-in listening on ${standIn.url} (point the app at it with -Dcomm.endpoint=${standIn.url})")
    Thread.currentThread().join()
}
