// Stand-in for the app's backend, for tests and the start only: it is not the real server. It
// serves, in memory, the endpoints the app calls, in the shapes its parsers read, with the status
// codes its code handles. Each part of the app adds its endpoints in its own file here: an
// `object XyzRoutes : StubRoutes` in package stubs, which start() finds and registers by itself.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** One part's endpoints; start() registers every object of package stubs that implements it. */
interface StubRoutes {
    fun register(server: StubServer)
}

class StubServer {
    class Request(
        val method: String,
        val path: String,
        val params: Map<String, String>,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: String,
        private val server: StubServer,
    ) {
        /** The bearer token, or null without an Authorization header. */
        val token: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
        fun json(): JSONObject = if (body.isBlank()) JSONObject() else runCatching { JSONObject(body) }.getOrElse { throw Halt(400) }
        /** The signed-in user of this request; 401 without a valid token. */
        fun user(): User = server.userOf(token) ?: throw Halt(401)
        fun param(name: String) = params.getValue(name)
    }

    /** An answer; [bytes], when given, is sent instead of [body] (e.g. a file). */
    class Response(val status: Int, val body: String = "", val contentType: String = "application/json; charset=utf-8", val bytes: ByteArray? = null)

    /** Thrown by a handler to answer with a status (and an optional JSON body). */
    class Halt(val status: Int, val body: JSONObject? = null) : RuntimeException("HTTP $status")

    class User(val id: String, val username: String, var password: String) {
        /** Per-part data of this user, e.g. its characters. */
        val data = ConcurrentHashMap<String, Any>()
    }

    class Session(val id: String, val user: User, val device: String, val refresh: String?, val expires: String)

    private class Route(val method: String, val pattern: List<String>, val handler: (Request) -> Response) {
        val wildcards = pattern.count { it.startsWith("{") }
        fun match(method: String, segments: List<String>): Map<String, String>? {
            if (method != this.method || segments.size != pattern.size) return null
            val params = mutableMapOf<String, String>()
            for ((index, part) in pattern.withIndex()) {
                if (part.startsWith("{")) params[part.trim('{', '}')] = segments[index]
                else if (part != segments[index]) return null
            }
            return params
        }
    }

    private val routes = mutableListOf<Route>()
    /** Checks that run before every handler, e.g. the version gate; one may throw Halt. */
    val gates = mutableListOf<(Request) -> Unit>()
    val users = ConcurrentHashMap<String, User>()
    val sessions = ConcurrentHashMap<String, Session>()
    /** Shared data of all parts (campaigns, catalogs, ...), keyed by each part's own names. */
    val data = ConcurrentHashMap<String, Any>()
    private var http: HttpServer? = null

    /** Adds an endpoint; `{name}` segments match any one segment. Literal paths win over patterns. */
    fun route(method: String, pattern: String, handler: (Request) -> Response) {
        synchronized(routes) { routes += Route(method, pattern.trim('/').split('/'), handler) }
    }

    fun userOf(token: String?): User? = token?.let { sessions[it]?.user }
    fun userNamed(username: String): User? = users.values.firstOrNull { it.username == username }

    /** Starts on a free port of 127.0.0.1, registers every part's routes, returns the base URL. */
    fun start(): String {
        registerParts()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> serve(exchange) }
        server.start()
        http = server
        return "http://127.0.0.1:${server.address.port}"
    }

    fun stop() { http?.stop(0); http = null }

    private fun registerParts() {
        // The compiled stand-in files sit in one folder; Robolectric's class loader finds it too.
        val loader = StubServer::class.java.classLoader
        val folders = loader.getResources("stubs").toList().filter { it.protocol == "file" }.map { File(it.toURI()) }
        folders.flatMap { it.listFiles().orEmpty().map(File::getName) }.filter { it.endsWith(".class") && !it.contains('$') }.distinct().sorted().forEach { name ->
            val type = Class.forName("stubs." + name.removeSuffix(".class"), true, loader)
            if (StubRoutes::class.java.isAssignableFrom(type) && !type.isInterface) {
                val instance = runCatching { type.getField("INSTANCE").get(null) }.getOrNull() ?: type.getDeclaredConstructor().newInstance()
                (instance as StubRoutes).register(this)
            }
        }
    }

    private fun serve(exchange: HttpExchange) {
        val response = try {
            val segments = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
            val candidates = synchronized(routes) { routes.sortedBy { it.wildcards } }
            var found: Pair<Route, Map<String, String>>? = null
            var pathKnown = false
            for (route in candidates) {
                if (route.match(route.method, segments) != null) pathKnown = true
                val params = route.match(exchange.requestMethod, segments) ?: continue
                found = route to params
                break
            }
            if (found == null) Response(if (pathKnown) 405 else 404, error(if (pathKnown) "method_not_allowed" else "not_found"))
            else {
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    val (key, value) = (it.split('=', limit = 2) + "").take(2)
                    URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
                }
                val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val request = Request(exchange.requestMethod, exchange.requestURI.rawPath, found.second, query, headers, body, this)
                synchronized(gates) { gates.toList() }.forEach { it(request) }
                found.first.handler(request)
            }
        } catch (halt: Halt) {
            Response(halt.status, (halt.body ?: JSONObject().put("error", "http_${halt.status}")).toString())
        } catch (error: Exception) {
            Response(500, error("internal"))
        }
        val bytes = response.bytes ?: response.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", response.contentType)
        if (response.status == 204) exchange.sendResponseHeaders(204, -1)
        else exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty() && response.status != 204) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    companion object {
        fun json(value: JSONObject, status: Int = 200) = Response(status, value.toString())
        fun json(value: JSONArray, status: Int = 200) = Response(status, value.toString())
        fun noContent() = Response(204)
        fun status(code: Int) = Response(code, error("http_$code"))
        fun error(code: String) = JSONObject().put("error", code).toString()
        fun newId(): String = UUID.randomUUID().toString()
        /** ISO-8601 with an offset, as the app's parsers read times. */
        fun time(value: OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC)): String = value.withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}
