// Stand-in for the club's REST backend (…/api/v1/), which can't be had here: an in-process HTTP
// server on 127.0.0.1 (free port), its state in memory, seeded from seed.json. What a request
// posts is stored and changes what later reads return. Used by the tests and the start runner.
package ru.pelvovan.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID

/** A failed request: the status, the `detail` the app shows and machine-readable `details`, if any. */
class HttpError(val status: Int, val detail: String, val details: JsonElement? = null) : RuntimeException(detail)

class PoolBackend(seed: String = PoolBackend::class.java.getResource("/seed.json")!!.readText()) : AutoCloseable {
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    /** Collections of records by name ("users", "groups" …), each record a JSON object with an "id". */
    val db: MutableMap<String, MutableList<JsonObject>> = mutableMapOf()

    /** access token → user id; refresh token → user id. */
    val access = mutableMapOf<String, String>()
    val refresh = mutableMapOf<String, String>()

    /** Each request, as "METHOD path", in order: lets a test see what the app sent. */
    val log = mutableListOf<String>()

    private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handle: Call.() -> Any?)
    private val routes = mutableListOf<Route>()

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL the app is pointed at. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v1/"

    init {
        reset(seed)
        authRoutes()
        commonRoutes()
        clientRoutes()
        coachRoutes()
        adminRoutes()
        sectionsRoutes()
        contentRoutes()
        ownerRoutes()
        supportRoutes()
        backgroundRoutes()
        server.createContext("/") { ex -> ex.use { serve(it) } }
        server.start()
    }

    /** Drops all state and loads the seed again. */
    @Synchronized
    fun reset(seed: String = PoolBackend::class.java.getResource("/seed.json")!!.readText()) {
        db.clear(); access.clear(); refresh.clear(); log.clear()
        // "@today", "@today+2", "@today-1" (days), "@today-9y" (years) in the seed are dates relative to the day of the run.
        val dated = Regex("\"@today([+-]\\d+)?(y?)\"").replace(seed) {
            val day = LocalDate.now(java.time.ZoneId.of("Asia/Tomsk"))
            val n = it.groupValues[1].ifEmpty { "0" }.toLong()
            "\"" + (if (it.groupValues[2] == "y") day.plusYears(n) else day.plusDays(n)) + "\""
        }
        for ((name, list) in json.parseToJsonElement(dated).jsonObject) {
            db[name] = (list as JsonArray).map { it.jsonObject }.toMutableList()
        }
    }

    override fun close() = server.stop(0)

    /** One request: its path parameters ({name} parts), query, body and signed-in user. */
    inner class Call(
        val method: String,
        val params: Map<String, String>,
        val query: Map<String, String>,
        val bodyText: String,
        val userId: String?,
    ) {
        val backend get() = this@PoolBackend
        fun param(name: String) = params.getValue(name)
        val user: JsonObject get() = find("users", userId ?: throw HttpError(401, "Нужен вход"))
        fun body(): JsonObject = json.parseToJsonElement(bodyText.ifBlank { "{}" }).jsonObject
        inline fun <reified T> body(): T = json.decodeFromString(serializer<T>(), bodyText)
    }

    /** Declares a route; path parts in braces are parameters: "groups/{id}". */
    fun route(method: String, path: String, auth: Boolean = true, handle: Call.() -> Any?) {
        routes += Route(method, path.split('/'), auth, handle)
    }

    fun get(path: String, auth: Boolean = true, h: Call.() -> Any?) = route("GET", path, auth, h)
    fun post(path: String, auth: Boolean = true, h: Call.() -> Any?) = route("POST", path, auth, h)
    fun patch(path: String, h: Call.() -> Any?) = route("PATCH", path, true, h)
    fun put(path: String, h: Call.() -> Any?) = route("PUT", path, true, h)
    fun delete(path: String, h: Call.() -> Any?) = route("DELETE", path, true, h)

    fun table(name: String): MutableList<JsonObject> = db.getOrPut(name) { mutableListOf() }

    fun find(name: String, id: String): JsonObject =
        table(name).firstOrNull { it.str("id") == id } ?: throw HttpError(404, "Не найдено")

    /** Adds a record with a new id, returns it. */
    fun insert(name: String, record: JsonObject): JsonObject {
        val withId = JsonObject(record + ("id" to JsonPrimitive(record.str("id") ?: newId())))
        table(name) += withId
        return withId
    }

    /** Replaces fields of a record, returns the new record. */
    fun update(name: String, id: String, fields: Map<String, JsonElement>): JsonObject {
        val list = table(name)
        val i = list.indexOfFirst { it.str("id") == id }.takeIf { it >= 0 } ?: throw HttpError(404, "Не найдено")
        list[i] = JsonObject(list[i] + fields)
        return list[i]
    }

    fun remove(name: String, id: String) = table(name).removeAll { it.str("id") == id }

    fun newId(): String = UUID.randomUUID().toString()

    /** Encodes an app's @Serializable value. */
    inline fun <reified T> enc(value: T): JsonElement = json.encodeToJsonElement(serializer<T>(), value)

    fun <T> enc(ser: KSerializer<T>, value: T): JsonElement = json.encodeToJsonElement(ser, value)

    @Synchronized
    private fun serve(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath.removePrefix("/api/v1/").trimEnd('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            dec(k) to dec(v)
        }
        log += "$method $path"
        val parts = path.split('/')
        val userId = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { access[it] }
        var status = 200
        val out: JsonElement = try {
            val (route, params) = routes.asSequence().mapNotNull { r -> match(r, method, parts)?.let { r to it } }
                .minByOrNull { (_, p) -> p.size } ?: throw HttpError(404, "Нет такого адреса: $method $path")
            if (route.auth && userId == null) throw HttpError(401, "Нужен вход")
            val body = ex.requestBody.readBytes().decodeToString()
            when (val r = route.handle(Call(method, params, query, body, userId))) {
                null, Unit -> buildJsonObject { put("ok", JsonPrimitive(true)) }
                is JsonElement -> r
                is Bytes -> { r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }; return send(ex, 200, r.type, r.data) }
                else -> error("a route returns JsonElement, Bytes or Unit")
            }
        } catch (e: HttpError) {
            status = e.status
            obj("error" to JsonObject(obj("code" to "http_${e.status}", "message" to e.detail) + listOfNotNull(e.details?.let { "details" to it })))
        }
        send(ex, status, "application/json", out.toString().encodeToByteArray())
    }

    /** A binary answer (a file, a PDF). */
    class Bytes(val type: String, val data: ByteArray, val headers: Map<String, String> = emptyMap())

    private fun send(ex: HttpExchange, status: Int, type: String, data: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) ex.responseBody.write(data)
    }

    private fun match(r: Route, method: String, parts: List<String>): Map<String, String>? {
        if (r.method != method || r.parts.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        for ((p, v) in r.parts.zip(parts)) {
            if (p.startsWith("{")) params[p.trim('{', '}')] = dec(v) else if (p != v) return null
        }
        return params
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

fun JsonObject.with(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(this + fields.associate { (k, v) -> k to v.toJson() })

fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJson() })
    is Iterable<*> -> JsonArray(map { it.toJson() })
    else -> error("no JSON for $this")
}

fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(fields.associate { (k, v) -> k to v.toJson() })

val JsonElement.text: String get() = jsonPrimitive.content
