// Stand-in of the app's backend server (API base ".../v1/" and the uploader): a small HTTP server on
// 127.0.0.1 that keeps its state in memory (Store), seeded from seed.json beside this file. This file:
// start/stop, main, request parsing (query, form, multipart, JSON), bearer-token auth, the router,
// error bodies and the generic list handling (q filter, sorters, paging).
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.Executors

typealias J = JsonObject

/** A reply with another status than 200 (the body is JSON). */
class Reply(val code: Int, val body: Any?)

/** A file sent back as it is. */
class FileReply(val file: File)

/** Ends a request with an error body {success:false, message, error, reason} (+ extra fields). */
class Fail(val code: Int, msg: String, val reason: String? = null, val extra: J? = null) : RuntimeException(msg)

fun fail(code: Int, msg: String, reason: String? = null, extra: J? = null): Nothing = throw Fail(code, msg, reason, extra)
fun notFound(what: String): Nothing = fail(404, "$what not found.")
fun invalid(msg: String): Nothing = fail(422, msg)

// ---- JSON helpers ----
fun Any?.toJ(): JsonElement = when (this) {
    null -> JsonNull.INSTANCE
    is JsonElement -> this
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    is Map<*, *> -> J().also { o -> forEach { (k, v) -> o.add(k.toString(), v.toJ()) } }
    is Iterable<*> -> JsonArray().also { a -> forEach { a.add(it.toJ()) } }
    else -> JsonPrimitive(toString())
}

fun j(vararg p: Pair<String, Any?>): J = J().also { o -> p.forEach { o.add(it.first, it.second.toJ()) } }
operator fun J.set(k: String, v: Any?) = add(k, v.toJ())
fun J.el(k: String): JsonElement? = get(k)?.takeIf { !it.isJsonNull }
fun J.str(k: String): String? = el(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
fun J.int(k: String): Int? = el(k)?.let { runCatching { it.asInt }.getOrNull() }
fun J.bool(k: String): Boolean = el(k)?.let { runCatching { it.asBoolean }.getOrNull() } ?: false
fun J.obj(k: String): J = el(k)?.takeIf { it.isJsonObject }?.asJsonObject ?: J().also { add(k, it) }
fun J.ints(k: String): MutableList<Int> = el(k)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { runCatching { it.asInt }.getOrNull() }?.toMutableList() ?: mutableListOf()
fun J.strs(k: String): List<String> = el(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
fun J.id(): Int = int("id")!!

/** Reads a dotted path ("song.artist.name") from a JSON tree. */
fun JsonElement?.path(p: String): JsonElement? = p.split('.').fold(this) { e, k -> if (e != null && e.isJsonObject) e.asJsonObject.get(k) else null }?.takeIf { !it.isJsonNull }

/** One uploaded multipart file. */
class Upload(val name: String, val fileName: String, val bytes: ByteArray)

/** The request as the handlers see it. */
class Req(val server: StubServer, val ex: HttpExchange, val method: String, val path: String, val vars: Map<String, String>,
          val query: Map<String, List<String>>, val form: Map<String, List<String>>, val files: Map<String, Upload>, val meId: Int?) {
    val store get() = server.store
    val me: J get() = meId?.let { store.row("users", it) } ?: fail(401, "Unauthenticated.", "UNAUTHENTICATED")
    fun all(k: String): List<String> = form[k] ?: form["$k[]"] ?: query[k] ?: query["$k[]"] ?: emptyList()
    fun p(k: String): String? = all(k).firstOrNull()
    fun need(k: String): String = p(k)?.takeIf { it.isNotBlank() } ?: invalid("The $k field is required.")
    fun int(k: String): Int? = p(k)?.trim()?.toIntOrNull()
    fun bool(k: String): Boolean? = p(k)?.trim()?.lowercase()?.let { it == "true" || it == "1" || it == "on" || it == "yes" }
    fun ints(k: String): List<Int> = all(k).flatMap { it.split(',') }.mapNotNull { it.trim().toIntOrNull() }
    fun v(k: String): String = vars[k]!!
    fun vi(k: String): Int = vars[k]!!.toIntOrNull() ?: notFound("Item")

    /** The list answer of the app's ItemsListResponse: q filter, sorters, then page/per_page. */
    fun page(raw: Collection<J>, defSort: String? = null, render: (J) -> J?): J {
        var items = raw.mapNotNull { r -> render(r)?.let { r to it } }
        val q = p("q")?.trim().orEmpty()
        if (q.isNotEmpty() && q != "{}") items = items.filter { (r, o) -> matches(r, o, q) }
        val sorters = p("sorters")?.takeIf { it.isNotBlank() && it != "{}" } ?: defSort
        if (sorters != null) items = sortList(items, sorters)
        val per = (int("per_page") ?: 20).coerceIn(1, 500)
        val total = items.size
        val last = maxOf(1, (total + per - 1) / per)
        val page = (int("page") ?: 1).coerceAtLeast(1)
        val slice = items.drop((page - 1) * per).take(per).map { it.second }
        fun link(n: Int) = "${server.baseUrl}/v1/$path?page=$n&per_page=$per"
        return j("total" to total, "per_page" to per, "current_page" to page, "last_page" to last,
            "next_page_url" to (if (page < last) link(page + 1) else null), "prev_page_url" to (if (page > 1) link(page - 1) else null),
            "from" to (if (slice.isEmpty()) null else (page - 1) * per + 1), "to" to (if (slice.isEmpty()) null else (page - 1) * per + slice.size),
            "data" to slice)
    }

    private fun value(r: J, o: J, key: String): JsonElement? = o.path(key) ?: r.path(key) ?: o.path("stats.$key")

    private fun matches(r: J, o: J, q: String): Boolean {
        val filter = runCatching { JsonParser.parseString(q) }.getOrNull()
        if (filter == null || !filter.isJsonObject) return textMatch(o, q)
        return filter.asJsonObject.entrySet().all { (k, want) ->
            if (k in setOf("search", "text", "keyword", "query", "q")) return@all textMatch(o, want.asString)
            val have = value(r, o, k)
            when {
                want.isJsonNull -> have == null
                want.isJsonArray -> want.asJsonArray.any { same(have, it) }
                else -> same(have, want)
            }
        }
    }

    private fun same(have: JsonElement?, want: JsonElement): Boolean {
        val w = if (want.isJsonPrimitive) want.asString else want.toString()
        val wl = w.lowercase()
        if (have == null || have.isJsonNull) return wl == "false" || wl == "0" || wl.isEmpty()
        if (have.isJsonArray) return have.asJsonArray.any { same(it, want) }
        if (!have.isJsonPrimitive) return false
        val h = have.asJsonPrimitive
        return when {
            h.isBoolean -> h.asBoolean == (wl == "true" || wl == "1")
            h.isNumber -> (w.toDoubleOrNull() ?: (if (wl == "true") 1.0 else if (wl == "false") 0.0 else null)) == h.asDouble
            else -> if (want.isJsonPrimitive && want.asJsonPrimitive.isNumber) h.asString == w else h.asString.lowercase().contains(wl)
        }
    }

    private fun textMatch(o: J, text: String): Boolean {
        val t = text.trim().removePrefix("#").lowercase()
        return t.isEmpty() || TEXT_FIELDS.any { o.path(it)?.let { e -> if (e.isJsonArray) e.toString() else e.asString }?.lowercase()?.contains(t) == true }
    }

    private fun sortList(items: List<Pair<J, J>>, sorters: String): List<Pair<J, J>> {
        val spec = runCatching { JsonParser.parseString(sorters).asJsonObject }.getOrNull() ?: return items
        var cmp: Comparator<Pair<J, J>>? = null
        for ((k, dir) in spec.entrySet()) {
            val desc = dir.asString.equals("DESC", true)
            val c = Comparator<Pair<J, J>> { a, b ->
                val x = value(a.first, a.second, k); val y = value(b.first, b.second, k)
                when {
                    x == null && y == null -> 0
                    x == null -> 1
                    y == null -> -1
                    else -> (if (desc) -1 else 1) * compareEl(x, y)
                }
            }
            cmp = cmp?.thenComparing(c) ?: c
        }
        return cmp?.let { items.sortedWith(it) } ?: items
    }

    private fun compareEl(x: JsonElement, y: JsonElement): Int {
        if (!x.isJsonPrimitive || !y.isJsonPrimitive) return 0
        val a = x.asJsonPrimitive; val b = y.asJsonPrimitive
        return when {
            a.isNumber && b.isNumber -> a.asDouble.compareTo(b.asDouble)
            a.isBoolean && b.isBoolean -> a.asBoolean.compareTo(b.asBoolean)
            else -> a.asString.lowercase().compareTo(b.asString.lowercase())
        }
    }

    companion object {
        val TEXT_FIELDS = listOf("title", "name", "screen_name", "song.title", "artist.name", "song.artist.name", "artist_name", "info", "description", "body", "tagslist")
    }
}

class Route(val method: String, val parts: List<String>, val auth: Boolean, val h: Req.() -> Any?) {
    val literals = parts.count { !it.startsWith("{") }
    fun match(m: String, segs: List<String>): Map<String, String>? {
        if (m != method || segs.size != parts.size) return null
        val vars = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{")) vars[p.trim('{', '}')] = segs[i] else if (p != segs[i]) return null
        }
        return vars
    }
}

/**
 * The server. `StubServer().start(0)` binds a free port on 127.0.0.1 and returns it; the app's API base
 * is then `http://127.0.0.1:<port>/v1/` and its uploader base `http://127.0.0.1:<port>`.
 * The realtime stand-in (PusherServer) listens on <port> + 1, where the app's Pusher client looks for it.
 * Settings (system properties): stubserver.port, stubserver.seed (path of seed.json).
 */
class StubServer(seedPath: String? = System.getProperty("stubserver.seed")) {
    val store = Store(this, findSeed(seedPath))
    private val routes = ArrayList<Route>()
    private var http: HttpServer? = null
    var pusher: PusherServer? = null; private set
    var port = 0; private set
    val baseUrl get() = "http://127.0.0.1:$port"
    /** When true every call but POST version answers 502 NO_SERVER (the app's maintenance screen polls GET check until it passes). */
    @Volatile var maintenance = false
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    init { coreRoutes(); moreRoutes() }

    fun route(method: String, path: String, auth: Boolean, h: Req.() -> Any?) { routes += Route(method, path.split('/'), auth, h) }
    fun get(path: String, auth: Boolean = path.startsWith("user"), h: Req.() -> Any?) = route("GET", path, auth, h)
    fun post(path: String, auth: Boolean = true, h: Req.() -> Any?) = route("POST", path, auth, h)
    fun put(path: String, auth: Boolean = true, h: Req.() -> Any?) = route("PUT", path, auth, h)
    fun delete(path: String, auth: Boolean = true, h: Req.() -> Any?) = route("DELETE", path, auth, h)

    fun start(port: Int = Integer.getInteger("stubserver.port", 0)): Int {
        var s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // a free port is taken only when the next one is free too, for the realtime stand-in
        while (port == 0 && runCatching { ServerSocket(s.address.port + 1, 1, s.address.address).close() }.isFailure) {
            s.stop(0); s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stubserver").apply { isDaemon = true } }
        s.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { it.printStackTrace() }; ex.close() }
        s.start()
        http = s
        this.port = s.address.port
        pusher = PusherServer(this.port + 1).apply { start() }
        return this.port
    }

    fun stop() { http?.stop(0); http = null; pusher?.stop(); pusher = null }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod.uppercase()
        var path = ex.requestURI.rawPath.trim('/')
        if (path == "v1" || path.startsWith("v1/")) path = path.removePrefix("v1").trim('/')
        val segs = path.split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = parseForm(ex.requestURI.rawQuery ?: "")
        val body = ex.requestBody.readBytes()
        val form = HashMap<String, MutableList<String>>(); val files = HashMap<String, Upload>()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        when {
            type.startsWith("multipart/") -> parseMultipart(body, type.substringAfter("boundary=").trim('"'), form, files)
            type.contains("json") && body.isNotEmpty() -> runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject.entrySet().forEach { (k, v) ->
                form[k] = (if (v.isJsonArray) v.asJsonArray.toList() else listOf(v)).map { if (it.isJsonPrimitive) it.asString else it.toString() }.toMutableList() } }
            body.isNotEmpty() -> form.putAll(parseForm(String(body, Charsets.UTF_8)))
        }
        val (code, reply) = try {
            if (maintenance && segs.firstOrNull() != "version") fail(502, "We are down for maintenance.", "NO_SERVER")
            if (segs.firstOrNull() == "files" && segs.size == 2 && method == "GET") 200 to FileReply(store.mediaFile(segs[1]) ?: notFound("File"))
            else {
                val found = routes.mapNotNull { r -> r.match(method, segs)?.let { r to it } }.maxByOrNull { it.first.literals }
                    ?: notFound("The route /$path")
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim() ?: query["token"]?.firstOrNull()
                synchronized(store) {
                    val meId = token?.let { store.tokens[it] }?.takeIf { store.row("users", it) != null }
                    // a route for signed-in users, or any route but sign-in/check/version with a token that is not (or no longer) valid
                    if (meId == null && (found.first.auth || (!token.isNullOrEmpty() && segs[0] !in setOf("auth", "check", "version") && path != "users/unique")))
                        fail(401, "Unauthenticated.", "UNAUTHENTICATED")
                    val req = Req(this, ex, method, path, found.second, query, form, files, meId)
                    when (val r = found.first.h(req)) { is Reply -> r.code to r.body; else -> 200 to r }
                }
            }
        } catch (f: Fail) {
            f.code to j("success" to false, "message" to f.message, "error" to f.message, "reason" to f.reason).also { o -> f.extra?.entrySet()?.forEach { (k, v) -> o.add(k, v) } }
        } catch (e: Exception) {
            e.printStackTrace(); 500 to j("success" to false, "message" to (e.message ?: e.toString()))
        }
        if (reply is FileReply) {
            ex.responseHeaders.add("Content-Type", contentType(reply.file.name))
            ex.sendResponseHeaders(code, reply.file.length())
            reply.file.inputStream().use { it.copyTo(ex.responseBody) }
        } else {
            val bytes = gson.toJson(reply.toJ()).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    companion object {
        fun parseForm(s: String): HashMap<String, MutableList<String>> {
            val m = HashMap<String, MutableList<String>>()
            s.split('&').filter { it.isNotEmpty() }.forEach {
                val k = URLDecoder.decode(it.substringBefore('='), "UTF-8"); val v = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                m.getOrPut(k) { ArrayList() } += v
            }
            return m
        }

        /** multipart/form-data: text parts go to [form], parts with a filename to [files]. */
        fun parseMultipart(body: ByteArray, boundary: String, form: MutableMap<String, MutableList<String>>, files: MutableMap<String, Upload>) {
            val text = String(body, Charsets.ISO_8859_1)   // one char per byte, so indexes are byte offsets
            val delim = "--$boundary"
            var at = text.indexOf(delim)
            while (at >= 0) {
                val start = at + delim.length
                if (text.startsWith("--", start)) break
                val next = text.indexOf("\r\n$delim", start)
                if (next < 0) break
                val part = text.substring(start, next).removePrefix("\r\n")
                val headers = part.substringBefore("\r\n\r\n")
                val content = part.substringAfter("\r\n\r\n", "")
                val disp = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
                val name = Regex("[; ]name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: ""
                val fileName = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
                if (fileName != null) files[name] = Upload(name, fileName, content.toByteArray(Charsets.ISO_8859_1))
                else form.getOrPut(name) { ArrayList() } += String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                at = next + 2
            }
        }

        fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
            "m4a", "aac" -> "audio/mp4"; "mp3" -> "audio/mpeg"; "mp4" -> "video/mp4"; "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"; "json" -> "application/json"; else -> "application/octet-stream"
        }

        /** seed.json: the given path, else stubs/server/seed.json below the working directory (or a parent), else the class path. */
        fun findSeed(given: String?): Pair<File?, String> {
            given?.let { File(it) }?.takeIf { it.isFile }?.let { return it.parentFile to it.readText() }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                File(dir, "stubs/server/seed.json").takeIf { it.isFile }?.let { return it.parentFile to it.readText() }
                dir = dir.parentFile
            }
            val res = StubServer::class.java.getResource("/stubserver/seed.json") ?: StubServer::class.java.getResource("/seed.json")
                ?: error("seed.json not found: set -Dstubserver.seed=<path>")
            return (if (res.protocol == "file") File(res.toURI()).parentFile else null) to res.readText()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.getOrNull(1))
            val port = server.start(args.getOrNull(0)?.toIntOrNull() ?: Integer.getInteger("stubserver.port", 8080))
            println("Stand-in backend server on http://127.0.0.1:$port  (API base http://127.0.0.1:$port/v1/, uploader http://127.0.0.1:$port, realtime ws://127.0.0.1:${port + 1})")
            Thread.currentThread().join()
        }
    }
}
