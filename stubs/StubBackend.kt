// Stand-in for the Garmevia backend, since the real server can't be had here: a small in-process
// HTTP server on a free localhost port that serves the three endpoints the SDK calls (login,
// miniapp settings, analytics track), answering from the data in stubs/miniapps.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.OkHttpClient
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubBackend(dataFile: File = File("stubs/miniapps.json")) {

    private class Reply(val status: Int, val body: JSONObject)

    private val data = JSONObject(dataFile.readText(Charsets.UTF_8))
    private val clients: Set<String> = data.getJSONArray("clients").let { array ->
        (0 until array.length()).map { array.getString(it) }.toSet()
    }
    private val miniapps: JSONObject = data.getJSONObject("miniapps")
    private val events = CopyOnWriteArrayList<JSONObject>()

    @Volatile private var server: HttpServer? = null
    @Volatile private var pool: ExecutorService? = null

    /** Base address without a trailing slash, e.g. "http://127.0.0.1:41234"; only after start(). */
    val url: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "StubBackend is not started" }.address.port}"

    /**
     * An HTTP client that sends every request to this server whatever its address, for the calls
     * the SDK makes elsewhere (error reports, images), so that nothing leaves this machine.
     */
    val localClient: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val port = checkNotNull(server) { "StubBackend is not started" }.address.port
            val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
    }

    /** Analytics events accepted so far, in arrival order; a live, thread-safe view. */
    val trackedEvents: List<JSONObject> get() = events

    fun start(): StubBackend {
        check(server == null) { "StubBackend is already started" }
        val executor = Executors.newCachedThreadPool { task ->
            Thread(task, "stub-backend").apply { isDaemon = true }
        }
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        httpServer.createContext("/") { exchange -> handle(exchange) }
        httpServer.executor = executor
        httpServer.start()
        pool = executor
        server = httpServer
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    // Every exchange gets exactly one JSON answer and is closed, whatever the handler does.
    private fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                route(exchange)
            } catch (e: Exception) {
                Reply(500, message(e.message ?: e.javaClass.name))
            }
            val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = parseQuery(exchange.requestURI.rawQuery)
        val settingsMatch = SETTINGS_PATH.matchEntire(path)
        return when {
            method == "POST" && path == "/api/v1/partner/login/" -> login(readBody(exchange))
            method == "GET" && settingsMatch != null -> settings(settingsMatch.groupValues[1], query["client_id"])
            method == "POST" && path == "/api/v1/analytics/track/" -> track(readBody(exchange), query["hash"])
            else -> Reply(404, message("Not found"))
        }
    }

    private fun login(body: String): Reply {
        val json = parseObject(body) ?: return Reply(400, message("Body must be a JSON object"))
        val clientId = json.stringOrNull("client_id")
        if (!isClient(clientId)) return Reply(400, message("Unknown client"))
        val appId = json.stringOrNull("app_id")
        if (appId == null || !miniapps.has(appId)) return Reply(400, message("Unknown miniapp"))
        val payload = json.stringOrNull("payload")
        if (payload.isNullOrBlank()) {
            return Reply(400, JSONObject().put("payload", JSONArray().put("This field is required.")))
        }
        return Reply(
            200,
            JSONObject()
                .put("token", sha256Hex("$clientId:$appId:$payload"))
                .put("app_id", appId)
                .put("user_fields", json.optJSONObject("additional_user_fields") ?: JSONObject())
        )
    }

    private fun settings(appId: String, clientId: String?): Reply = when {
        !isClient(clientId) -> Reply(400, message("Unknown client"))
        !miniapps.has(appId) -> Reply(404, message("Miniapp not found"))
        else -> Reply(200, miniapps.getJSONObject(appId))
    }

    // The client hashes the sorted top-level and payload keys, then that signature plus the
    // exact body string; both are recomputed here from the raw body.
    private fun track(body: String, hash: String?): Reply {
        val json = parseObject(body)
        val payload = json?.optJSONObject("payload")
        if (hash == null || json == null || payload == null) return Reply(400, message("Bad hash"))
        val keys = json.keys().asSequence().toList() + payload.keys().asSequence().toList()
        val signature = sha256Hex(keys.sorted().joinToString(""))
        if (sha256Hex(signature + body) != hash) return Reply(400, message("Bad hash"))
        if (!isClient(json.stringOrNull("client_id"))) return Reply(400, message("Unknown client"))
        events.add(json)
        return Reply(200, JSONObject().put("result", true))
    }

    private fun isClient(id: String?): Boolean = id != null && id in clients

    private fun message(text: String): JSONObject = JSONObject().put("message", text)

    private fun readBody(exchange: HttpExchange): String =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun parseObject(body: String): JSONObject? = runCatching { JSONObject(body) }.getOrNull()

    // optString would turn a JSON null into "null"; a missing or null value is null here.
    private fun JSONObject.stringOrNull(key: String): String? =
        if (isNull(key)) null else opt(key)?.toString()

    private fun parseQuery(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate { part ->
            decode(part.substringBefore("=")) to decode(part.substringAfter("=", ""))
        }

    private fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private companion object {
        val SETTINGS_PATH = Regex("/api/v1/miniapps/([^/]+)/settings/")
    }
}
