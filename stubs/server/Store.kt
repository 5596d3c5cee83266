// Stand-in of the app's backend server: its in-memory state. One map of tables (rows are JSON objects
// with an int id), pairs for the relations (favourites, follows, loves, blocks, circle members ...),
// the seed loader (seed.json), the media files (seed files and uploads) and the renderers that turn
// rows into the JSON shapes the app's response classes read, as seen by the requesting user.
package stubserver

import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class Store(private val server: StubServer, seed: Pair<File?, String>) {
    private val seedDir: File? = seed.first
    private val uploadDir: File = Files.createTempDirectory("stubserver-media").toFile().apply { deleteOnExit() }
    val tables = HashMap<String, LinkedHashMap<Int, J>>()
    private val nextIds = HashMap<String, Int>()
    private val rels = HashMap<String, LinkedHashSet<Pair<Int, Int>>>()
    val tokens = HashMap<String, Int>()
    /** Record sessions opened by `{branch}/{id}/start`, by uuid. */
    val sessions = HashMap<String, J>()
    val config: J
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    init {
        val s = JsonParser.parseString(seed.second).asJsonObject
        config = s.obj("config")
        for ((table, rows) in s.entrySet()) if (rows.isJsonArray) rows.asJsonArray.forEach { insert(table, it.asJsonObject.deepCopy()) }
        // relations in the seed: "relations": {"fav_song": [[userId, songId], ...], ...}
        s.obj("relations").entrySet().forEach { (rel, pairs) -> pairs.asJsonArray.forEach { p -> add(rel, p.asJsonArray[0].asInt, p.asJsonArray[1].asInt) } }
    }

    // ---- time ----
    fun now(): String = fmt.format(Date())
    fun later(days: Int, from: String? = null): String =
        fmt.format(Date(maxOf(System.currentTimeMillis(), from?.let { runCatching { fmt.parse(it).time }.getOrNull() } ?: 0L) + days * 86_400_000L))
    fun parseDate(s: String?): String? = s?.let { v ->
        listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy", "EEE MMM dd HH:mm:ss zzz yyyy")
            .firstNotNullOfOrNull { f -> runCatching { fmt.format(SimpleDateFormat(f, Locale.US).parse(v)) }.getOrNull() }
    }

    // ---- tables ----
    fun tab(t: String) = tables.getOrPut(t) { LinkedHashMap() }
    fun all(t: String): List<J> = tab(t).values.toList()
    fun row(t: String, id: Int?): J? = id?.let { tab(t)[it] }
    fun insert(t: String, r: J): J {
        val id = r.int("id") ?: nextIds.getOrDefault(t, 1)
        nextIds[t] = maxOf(nextIds.getOrDefault(t, 1), id + 1)
        r["id"] = id
        if (r.el("created_at") == null) r["created_at"] = now() else r["created_at"] = parseDate(r.str("created_at"))
        if (r.el("updated_at") == null) r["updated_at"] = r.str("created_at")
        tab(t)[id] = r
        // every notification the stand-in creates reaches the member's realtime channel too (PusherServer)
        if (t == "notifications") server.pusher?.publish("private-user.${r.int("user_id")}", "message", server.gson.toJson(notification(r)))
        return r
    }
    fun remove(t: String, id: Int) = tab(t).remove(id)
    fun touch(r: J) { r["updated_at"] = now() }
    fun where(t: String, k: String, v: Int?) = all(t).filter { it.int(k) == v }

    // ---- relations: (a, b) pairs ----
    private fun rel(r: String) = rels.getOrPut(r) { LinkedHashSet() }
    fun has(r: String, a: Int?, b: Int?) = a != null && b != null && rel(r).contains(a to b)
    fun add(r: String, a: Int, b: Int) = rel(r).add(a to b)
    fun del(r: String, a: Int, b: Int) = rel(r).remove(a to b)
    fun ofA(r: String, a: Int?): List<Int> = rel(r).filter { it.first == a }.map { it.second }
    fun ofB(r: String, b: Int?): List<Int> = rel(r).filter { it.second == b }.map { it.first }
    /** Forgets every pair that names a removed row (kind = its table). */
    fun dropId(kind: String, id: Int) = rels.forEach { (name, set) ->
        set.removeIf { (a, b) -> (name.endsWith("_$kind") && b == id) || (kind == "users" && (a == id || (name.startsWith("ic_") && b == id))) ||
            (kind == "circles" && name.startsWith("ic_") && a == id) }
    }

    // ---- accounts ----
    fun login(u: J): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.id(); u["last_login"] = now() }
    fun byLogin(login: String): J? = all("users").firstOrNull { it.str("email").equals(login.trim(), true) || it.str("screen_name").equals(login.trim(), true) }
    fun gold(u: J?): Boolean = u != null && u.bool("gold") && (u.str("subscription_ends_at")?.let { it > now() } ?: true)
    fun blocked(by: Int?, who: Int?) = has("block_users", by, who)

    // ---- media ----
    fun url(name: String?): String? = name?.let { if (it.startsWith("http")) it else "${server.baseUrl}/files/$it" }
    fun mediaFile(name: String): File? {
        if (name.contains('/') || name.contains("..")) return null
        File(uploadDir, name).takeIf { it.isFile }?.let { return it }
        seedDir?.let { File(it, name) }?.takeIf { it.isFile }?.let { return it }
        return Store::class.java.getResourceAsStream("/stubserver/$name")?.use { i -> File(uploadDir, name).also { f -> f.outputStream().use { i.copyTo(it) } } }
    }
    fun save(up: Upload?, prefix: String): String? = up?.takeIf { it.bytes.isNotEmpty() }?.let {
        val ext = it.fileName.substringAfterLast('.', "bin").take(5)
        "$prefix-${UUID.randomUUID().toString().take(8)}.$ext".also { n -> File(uploadDir, n).writeBytes(up.bytes) }
    }
    fun image(id: Int?): String? = row("media", id)?.str("file")

    // ---- notifications made by what other users do ----
    fun notify(to: Int?, from: Int?, type: String, message: String, payload: Map<String, Any?> = emptyMap()) {
        if (to == null || to == from || row("users", to) == null || blocked(to, from)) return
        insert("notifications", j("user_id" to to, "from_id" to from, "type" to type, "message" to message,
            "icon" to row("users", from)?.str("photo"), "payload" to payload.mapValues { it.value?.toString() }))
    }

    // ---- computed values ----
    fun loves(id: Int) = ofB("love_recordings", id).size
    fun reacts(id: Int) = all("reacts").filter { it.int("recording_id") == id }
    fun recPop(r: J): Int { val id = r.id(); return r.int("views").orZero() + 3 * loves(id) + 2 * ofB("fav_recordings", id).size + 2 * reacts(id).size }
    fun songRecs(id: Int) = all("recordings").filter { it.int("song_id") == id }
    fun songPop(s: J) = songRecs(s.id()).sumOf { recPop(it) + 5 } + 2 * ofB("fav_songs", s.id()).size
    fun cover(r: J): String? = r.str("cover") ?: row("songs", r.int("song_id"))?.let { it.str("photo") ?: row("artists", it.int("artist_id"))?.str("photo") }
    fun isOpen(r: J) = r.bool("allow_duets") && r.int("parent_id") == null
    fun circlesOf(recId: Int) = ofB("ic_recordings", recId).mapNotNull { row("circles", it) }
    fun member(c: J?, u: Int?) = c != null && u != null && (c.int("user_id") == u || has("ic_member", c.id(), u))
    fun canSee(r: J, v: Int?) = r.int("user_id") == v || !r.bool("private") || circlesOf(r.id()).any { member(it, v) }
    fun canSeePlaylist(p: J, v: Int?) = p.int("user_id") == v || !p.bool("private") || member(row("circles", p.int("inner_circle_id")), v)
    fun featuredOn(uid: Int) = all("recordings").filter { r ->
        r.int("user_id") != uid && (row("recordings", r.int("parent_id"))?.int("user_id") == uid || r.ints("cited").contains(uid)) }
    fun items(pid: Int) = where("pitems", "playlist_id", pid).sortedBy { it.int("position") }
    fun rounds(cid: Int) = where("rounds", "contest_id", cid).sortedBy { it.int("round_number") }
    fun participant(cid: Int, uid: Int?) = all("participants").firstOrNull { it.int("contest_id") == cid && it.int("user_id") == uid }
    fun contestStatus(c: J) = when {
        c.bool("closed") -> 3
        rounds(c.id()).isNotEmpty() -> 2
        (c.str("start_at") ?: "") > now() -> 0
        else -> 1
    }
    fun canSubmit(c: J, v: Int?): Boolean {
        val round = rounds(c.id()).lastOrNull()?.takeIf { it.bool("active") } ?: return false
        if (participant(c.id(), v)?.bool("active") != true) return false
        return c.bool("multiple_submissions") || all("submissions").none { it.int("round_id") == round.id() && it.int("user_id") == v }
    }
    fun badges(uid: Int): List<J> {
        val recs = where("recordings", "user_id", uid).size
        return listOfNotNull(
            if (recs >= 1) j("id" to 1, "name" to "First recording", "count" to recs, "photo" to url("cover.png")) else null,
            if (ofB("fav_users", uid).isNotEmpty()) j("id" to 2, "name" to "Has fans", "count" to ofB("fav_users", uid).size, "photo" to url("cover.png")) else null,
            if (all("participants").any { it.int("user_id") == uid }) j("id" to 3, "name" to "Contestant", "count" to 1, "photo" to url("cover.png")) else null)
    }

    // ---- renderers (the JSON the app's *Response classes read), seen by viewer v ----
    fun user(u: J?, v: Int?, stats: Boolean = false): J? {
        u ?: return null
        val id = u.id(); val self = id == v
        val o = j("id" to id, "name" to u.str("name"), "screen_name" to u.str("screen_name"), "level" to u.int("level").orZero() + 1,
            "points" to u.int("points").orZero(), "active" to true, "dob" to u.str("dob"), "gender" to u.str("gender"), "bio" to u.str("bio"),
            "photo" to url(u.str("photo")), "cover" to url(u.str("cover")), "gold" to gold(u), "country" to u.str("country"), "status" to u.str("status"),
            "admin" to false, "online" to (tokens.containsValue(id) && !u.obj("settings").bool("appear_offline")),
            "username_tag" to u.el("username_tag"), "colors" to u.el("colors"), "snapicons" to u.el("snapicons"), "trinkets" to u.el("trinkets"),
            "has_recurring_subscription" to all("subscriptions").any { it.int("user_id") == id && it.el("canceled_at") == null && (it.str("ends_at") ?: "") > now() },
            "has_unread_messages" to false, "isRemovedFrom" to blocked(id, v), "favorited" to has("fav_users", v, id), "notified" to has("notify_users", v, id),
            "created_at" to u.str("created_at"), "updated_at" to u.str("updated_at"), "last_login" to u.str("last_login"),
            "socials" to u.strs("socials").map { j("name" to it, "token" to "linked") })
        if (self) {
            listOf("email", "credits", "trial_ends_at", "subscription_ends_at").forEach { o[it] = u.el(it) }
            o["settings"] = settings(u)
        }
        if (stats || self) {
            val recs = where("recordings", "user_id", id)
            val pub = recs.count { !it.bool("private") }
            val pop = recs.sumOf { recPop(it) }
            o["popularity"] = pop
            o["stats"] = j("recordings" to pub, "private_recordings" to recs.size - pub, "fans" to ofB("fav_users", id).size,
                "follow" to ofA("fav_users", id).size, "open_duets" to recs.count { isOpen(it) && it.bool("duet") },
                "jams" to recs.count { isOpen(it) }, "playlists" to where("playlists", "user_id", id).size,
                "favorites" to FAV_KINDS.sumOf { ofA("fav_$it", id).size }, "plays" to recs.sumOf { it.int("views").orZero() },
                "love" to recs.sumOf { loves(it.id()) }, "contests" to all("participants").count { it.int("user_id") == id },
                "contests_created" to where("contests", "user_id", id).size, "featured_on" to featuredOn(id).size,
                "snap_received" to u.int("snap_received").orZero(), "popularity" to pop, "badges" to badges(id).size,
                "comments" to where("comments", "user_id", id).size, "shares" to 0)
        }
        return o
    }

    fun settings(u: J): J {
        val s = u.obj("settings")
        return j(*SETTINGS.map { (k, d) -> k to (s.el(k)?.asBoolean ?: d) }.toTypedArray())
    }

    fun artist(a: J?, v: Int?): J? = a?.let {
        val id = a.id(); val songs = where("songs", "artist_id", id)
        j("id" to id, "name" to a.str("name"), "photo" to url(a.str("photo")), "bio" to a.str("bio"), "favorited" to has("fav_artists", v, id),
            "created_at" to a.str("created_at"), "popularity" to songs.sumOf { songPop(it) },
            "stats" to j("songs" to songs.size, "recordings" to songs.sumOf { songRecs(it.id()).size }, "favorited" to ofB("fav_artists", id).size,
                "popularity" to songs.sumOf { songPop(it) }))
    }

    fun genre(g: J?): J? = g?.let {
        val songs = where("songs", "genre_id", g.id()); val recs = songs.sumOf { songRecs(it.id()).size }
        j("id" to g.id(), "name" to g.str("name"), "photo" to url(g.str("photo")), "recordings_count" to recs, "songs_count" to songs.size,
            "created_at" to g.str("created_at"), "updated_at" to g.str("updated_at"),
            "stats" to j("songs" to songs.size, "recordings" to recs, "popularity" to songs.sumOf { songPop(it) }))
    }

    fun song(s: J?, v: Int?, full: Boolean = false): J? = s?.let {
        val id = s.id(); val artist = row("artists", s.int("artist_id"))
        val o = j("id" to id, "title" to s.str("title"), "photo" to url(s.str("photo") ?: artist?.str("photo")), "uri" to url(s.str("audio")),
            "duet" to s.bool("duet"), "featured" to s.bool("featured"), "year" to s.int("year"), "explicit" to s.bool("explicit"),
            "community_song" to s.bool("community_song"), "label" to s.str("label"), "has_lyrics" to (s.el("lyrics") != null), "valid" to true,
            "word_timings" to s.bool("word_timings"), "duration" to s.int("duration"), "created_at" to s.str("created_at"), "date_added" to s.str("created_at"),
            "updated_at" to s.str("updated_at"), "artist" to artist(artist, v), "artist_name" to artist?.str("name"), "genre" to genre(row("genres", s.int("genre_id"))),
            "favorited" to has("fav_songs", v, id), "parts" to s.el("parts"), "available" to true, "gold" to s.bool("gold"),
            "artist_id" to s.int("artist_id"), "genre_id" to s.int("genre_id"), "popularity" to songPop(s), "clipz" to emptyList<Any>(),
            "stats" to j("recordings" to songRecs(id).size, "favorited" to ofB("fav_songs", id).size, "popularity" to songPop(s)))
        if (full) o["lyrics"] = j("id" to id, "song_id" to id, "valid" to true, "song_url" to url(s.str("audio")), "lyrics" to s.el("lyrics"),
            "created_at" to s.str("created_at"), "updated_at" to s.str("updated_at"))
        o
    }

    fun rec(r: J?, v: Int?, pivot: Int? = null): J? {
        r ?: return null
        val id = r.id(); val parent = row("recordings", r.int("parent_id"))
        val owner = row("users", r.int("user_id"))
        val rs = reacts(id); val ics = circlesOf(id)
        val contests = where("submissions", "recording_id", id).mapNotNull { row("contests", it.int("contest_id")) }.distinct()
        val pop = recPop(r)
        val o = j("id" to id, "legacy_id" to (r.str("legacy_id") ?: id.toString()), "complete_duet" to (parent?.bool("duet") == true),
            "jam_started" to (parent != null && !parent.bool("duet")), "failed" to false, "processing" to false, "popularity" to pop,
            "stats" to j("views" to r.int("views").orZero(), "love" to loves(id), "favorited" to ofB("fav_recordings", id).size, "reactions" to rs.size,
                "comments" to where("comments", "recording_id", id).size, "shares" to 0, "popularity" to pop, "ics" to ics.size),
            "ic" to ics.isNotEmpty(), "contest" to contests.isNotEmpty(), "cover" to url(cover(r)),
            "voice" to url(r.str("voice") ?: r.str("media")), "uri" to url(r.str("media")), "share_url" to "${server.baseUrl}/play/$id",
            "tagslist" to r.strs("tags"), "inner_circles" to ics.map { j("id" to it.id(), "title" to it.str("title"), "user_id" to it.int("user_id")) },
            "contests" to contests.map { j("id" to it.id(), "contest_id" to it.id().toString(), "name" to it.str("name"), "status" to contestStatus(it)) },
            "reactions" to all("reaction_types").map { t -> j("id" to t.id(), "name" to t.str("name"), "code" to t.str("code"), "count" to rs.count { it.int("reaction_id") == t.id() }) },
            "reacted" to rs.firstOrNull { it.int("user_id") == v }?.int("reaction_id"), "user" to user(owner, v),
            "users" to listOfNotNull(row("users", parent?.int("user_id")), owner).map { user(it, v) }, "song" to song(row("songs", r.int("song_id")), v),
            "favorited" to has("fav_recordings", v, id), "loved" to has("love_recordings", v, id), "pivot_id" to pivot, "webcam" to r.bool("webcam"))
        REC_FIELDS.forEach { o[it] = r.el(it) }
        REC_FLAGS.forEach { o[it] = r.bool(it) }
        return o
    }

    fun playlist(p: J?, v: Int?): J? = p?.let {
        val id = p.id(); val its = items(id).mapNotNull { row("recordings", it.int("recording_id")) }.filter { canSee(it, v) }
        j("id" to id, "title" to p.str("title"), "description" to p.str("description"), "user_id" to p.int("user_id"), "inner_circle_id" to p.int("inner_circle_id"),
            "private" to p.bool("private"), "shuffle" to p.bool("shuffle"), "repeat" to p.bool("repeat"), "created_at" to p.str("created_at"),
            "updated_at" to p.str("updated_at"), "recordings_count" to its.size, "favorited" to has("fav_playlists", v, id),
            "cover" to its.take(4).mapNotNull { url(cover(it)) },
            "stats" to j("recordings" to its.size, "views" to p.int("views").orZero()), "popularity" to p.int("views").orZero() + ofB("fav_playlists", id).size * 2,
            "user" to user(row("users", p.int("user_id")), v))
    }

    fun circle(c: J?, v: Int?): J? = c?.let {
        val id = c.id()
        j("id" to id, "user_id" to c.int("user_id"), "title" to c.str("title"), "description" to c.str("description"), "category_id" to c.int("category_id"),
            "playlist_id" to c.int("playlist_id"), "playlist" to playlist(row("playlists", c.int("playlist_id")), v), "private" to true,
            "members_list_visible" to c.bool("members_list_visible"), "share_recordings" to c.bool("share_recordings"), "created_at" to c.str("created_at"),
            "updated_at" to c.str("updated_at"), "owner" to (c.int("user_id") == v), "admin" to has("ic_admin", id, v), "cover" to url(c.str("cover")),
            "members_count" to ofA("ic_member", id).size + 1, "user" to user(row("users", c.int("user_id")), v))
    }

    fun invite(i: J?, v: Int?): J? = i?.let {
        j("id" to i.id().toString(), "inviter_id" to i.int("inviter_id"), "invited_id" to i.int("invited_id"), "item_type" to i.str("item_type"),
            "item_id" to i.int("item_id"), "message" to i.str("message"), "accepted" to i.el("accepted"), "accepted_at" to i.str("accepted_at"),
            "created_at" to i.str("created_at"), "updated_at" to i.str("updated_at"), "inviter" to user(row("users", i.int("inviter_id")), v),
            "invited" to user(row("users", i.int("invited_id")), v), "item" to if (i.str("item_type") == "inner_circle") circle(row("circles", i.int("item_id")), v) else null)
    }

    fun round(r: J?, v: Int?): J? = r?.let {
        val rs = rounds(r.int("contest_id")!!); val at = rs.indexOfFirst { it.id() == r.id() }
        j("contest_round_id" to r.id().toString(), "name" to r.str("name"), "description" to r.str("description"), "cover" to url(r.str("cover")),
            "contest_id" to r.int("contest_id").toString(), "active" to r.bool("active"), "round_number" to r.int("round_number"),
            "next_round_id" to rs.getOrNull(at + 1)?.id()?.toString(), "prev_round_id" to rs.getOrNull(at - 1)?.id()?.toString(),
            "participants_count" to all("participants").count { it.int("contest_id") == r.int("contest_id") && it.bool("active") },
            "started_at" to r.str("created_at"), "ended_at" to r.str("ended_at"), "thread_id" to r.int("thread_id"), "playlist_id" to r.int("playlist_id"),
            "created_at" to r.str("created_at"), "updated_at" to r.str("updated_at"), "submissions_count" to where("submissions", "round_id", r.id()).size,
            "playlist" to playlist(row("playlists", r.int("playlist_id")), v), "thread" to thread(row("threads", r.int("thread_id")), v))
    }

    fun contest(c: J?, v: Int?): J? = c?.let {
        val id = c.id(); val current = rounds(id).lastOrNull(); val part = participant(id, v)
        val parts = all("participants").count { it.int("contest_id") == id }
        j("id" to id, "contest_id" to id.toString(), "name" to c.str("name"), "description" to c.str("description"), "cover" to url(c.str("cover")),
            "criteria" to c.str("criteria"), "rules" to c.str("rules"), "prize" to c.str("prize"), "current_round_id" to current?.id()?.toString(),
            "user_id" to c.int("user_id"), "cohost_id" to c.int("cohost_id"), "user" to user(row("users", c.int("user_id")), v),
            "cohost" to user(row("users", c.int("cohost_id")), v), "current_round" to round(current, v), "start_at" to c.str("start_at"),
            "min_users" to c.int("min_users"), "submit_recording" to c.bool("submit_recording"), "multiple_submissions" to c.bool("multiple_submissions"),
            "new_recordings_only" to c.bool("new_recordings_only"), "status" to contestStatus(c), "rounds_count" to c.int("rounds_count"),
            "rounds_length" to c.int("rounds_length"), "participants_count" to parts, "category_id" to c.int("category_id"), "thread_id" to c.int("thread_id"),
            "created_at" to c.str("created_at"), "updated_at" to c.str("updated_at"), "popularity" to parts * 5 + c.int("views").orZero(),
            "stats" to j("views" to c.int("views").orZero(), "love" to 0, "participants" to parts, "favorited" to 0, "shares" to 0, "popularity" to parts * 5),
            "can_edit" to (v != null && (c.int("user_id") == v || c.int("cohost_id") == v)), "joined" to (part != null), "can_submit" to canSubmit(c, v),
            "isRecordingSubmitted" to all("submissions").any { it.int("contest_id") == id && it.int("user_id") == v })
    }

    fun thread(t: J?, v: Int?): J? = t?.let {
        val u = user(row("users", t.int("user_id")), v)
        j("id" to t.id(), "category_id" to t.int("category_id").orZero(), "title" to t.str("title"), "body" to t.str("body"), "user_id" to t.int("user_id"),
            "replies_count" to t.int("replies_count").orZero(), "cover" to url(t.str("cover")), "announcement" to t.bool("announcement"),
            "created_at" to t.str("created_at"), "updated_at" to t.str("updated_at"), "love_count" to 0, "favorited" to has("fav_threads", v, t.id()),
            "loved" to false, "can_edit" to (t.int("user_id") == v), "user" to u, "last_updated_by" to u, "tagslist" to t.strs("tags"))
    }

    fun notification(n: J): J = j("id" to n.id().toString(), "read_at" to n.str("read_at"), "created_at" to n.str("created_at"), "updated_at" to n.str("updated_at"),
        "data" to j("type" to n.str("type"), "message" to n.str("message"), "icon" to url(n.str("icon")), "payload" to n.el("payload")))

    fun category(c: J?): J? = c?.let { j("title" to c.str("title"), "slug" to c.str("slug"), "distribute" to c.str("distribute"), "canGiveToOthers" to c.bool("canGiveToOthers")) }

    fun product(p: J?, withOptions: Boolean = false): J? = p?.let {
        val o = j("id" to p.id(), "category" to category(all("categories").firstOrNull { it.str("slug") == p.str("category") }), "photo" to url(p.str("photo")))
        PRODUCT_FIELDS.forEach { o[it] = p.el(it) }
        if (withOptions) o["options"] = p.ints("options").mapNotNull { row("products", it) }.map { product(it) }
        o
    }

    fun image(m: J): J = j("id" to m.id(), "uri" to url(m.str("file")), "type" to m.str("type"), "created_at" to m.str("created_at"), "updated_at" to m.str("updated_at"))

    companion object {
        val FAV_KINDS = listOf("songs", "artists", "recordings", "playlists", "users", "threads")
        val SETTINGS = listOf("notifications" to true, "public_favorites" to true, "profile_visibility" to true, "achievements" to true,
            "featured_on" to true, "appear_offline" to false, "filter_offensive" to false)
        val REC_FLAGS = listOf("private", "members_only", "allow_comments", "allow_loves", "track_views", "duet", "allow_duets", "view_on_profile", "offensive", "allow_share")
        val REC_FIELDS = listOf("latency", "info", "created_at", "updated_at", "part")
        val PRODUCT_FIELDS = listOf("name", "description", "quantity", "amount", "amount_in_credits", "discounted_amount", "discount", "valid_for",
            "created_at", "updated_at", "type", "with_recurring", "target", "google_product_id")
    }
}

fun Int?.orZero() = this ?: 0
