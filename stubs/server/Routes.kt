// Stand-in of the app's backend server: the endpoints of accounts, users, songs/artists/genres,
// recordings (record init/start/stop and the uploader), favourites, follows, loves, reactions,
// playlists, notifications, settings, blocking and the small service calls (check, version, latency).
// Paths, methods and field names follow the app's API.kt and Uploader.kt.
package stubserver

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
const val NEWEST = "{\"created_at\":\"DESC\"}"

fun ok(msg: String, vararg more: Pair<String, Any?>) = j("success" to true, "message" to msg, *more)

/** Recordings the requesting user may see in lists (privacy, blocks, the offensive-content filter). */
fun Req.visible(): List<J> {
    val hideOffensive = meId?.let { store.row("users", it) }?.obj("settings")?.bool("filter_offensive") == true
    return store.all("recordings").filter { store.canSee(it, meId) && !store.blocked(it.int("user_id"), meId) && !(hideOffensive && it.bool("offensive")) }
}
fun Req.recPage(list: List<J>, def: String = NEWEST) = page(list, def) { store.rec(it, meId) }
fun Req.userPage(ids: List<Int>, def: String = "{\"screen_name\":\"ASC\"}") = page(ids.mapNotNull { store.row("users", it) }, def) { store.user(it, meId, true) }
fun Req.songPage(list: List<J>, def: String = "{\"title\":\"ASC\"}") = page(list, def) { store.song(it, meId) }
fun Req.user(k: String = "user_id"): J = store.row("users", vars[k]?.toIntOrNull()) ?: notFound("User")
fun Req.recording(k: String = "recordingId"): J = store.row("recordings", vi(k)) ?: notFound("Recording")
fun Req.own(k: String = "recordingId"): J = recording(k).takeIf { it.int("user_id") == meId } ?: notFound("Recording")
fun Req.allow(ok: Boolean, msg: String) { if (!ok) fail(403, msg, "UNAUTHORIZED") }

/** The recording as the player asks for it: 404 when gone, 403 with the recording as body for a limited view. */
fun Req.viewRecording(r: J): J {
    val o = store.rec(r, meId)!!
    if (!store.canSee(r, meId)) fail(403, "This recording is private.", "UNAUTHORIZED", o)
    if (r.bool("members_only") && meId == null) fail(403, "This recording is for members only.", "UNAUTHORIZED", o)
    if (store.blocked(r.int("user_id"), meId)) fail(403, "This member has blocked you.", "BLOCKED", o)
    return o
}

fun StubServer.coreRoutes() {
    val s = store
    // ---- service ----
    get("check", auth = false) { "ok" }
    post("version", auth = false) {
        val have = need("version").split('.', '-').map { it.toIntOrNull() ?: 0 }
        val min = (s.config.str("min_app_version") ?: "0").split('.').map { it.toIntOrNull() ?: 0 }
        val cmp = (0 until maxOf(have.size, min.size)).map { have.getOrElse(it) { 0 }.compareTo(min.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
        j("success" to (cmp >= 0))
    }
    get("latency", auth = false) {
        val rows = s.all("latency").filter { it.str("os").equals(p("os") ?: "Android", true) }
        val best = rows.filter { it.str("manufacturer").equals(p("manufacturer"), true) }.ifEmpty { rows.filter { it.str("manufacturer") == "*" } }
        best.map { j("os" to it.str("os"), "manufacturer" to (p("manufacturer") ?: it.str("manufacturer")), "device_id" to (p("device_id") ?: ""),
            "version" to (p("version") ?: ""), "version_incremental" to "", "buffer_size" to it.int("buffer_size"), "latency" to it.int("latency")) }
    }
    post("broadcasting/auth") {
        val channel = need("channel_name")
        allow(channel.endsWith(".$meId") || channel.endsWith("-$meId"), "This channel is not yours.")
        j("auth" to PusherServer.auth(need("socket_id"), channel))
    }
    post("stacktraces") { s.insert("stacktraces", j("user_id" to meId, "data" to p("data"))); ok("Thanks, the report was stored.") }

    // ---- accounts ----
    post("auth/register", auth = false) {
        val email = need("email").trim(); val sn = need("screen_name").trim(); val pw = need("password")
        if (!EMAIL.matches(email)) invalid("The email must be a valid email address.")
        if (pw.length < 6) invalid("The password must be at least 6 characters.")
        if (p("password_confirmation")?.let { it != pw } == true) invalid("The password confirmation does not match.")
        if (s.byLogin(email) != null) invalid("The email has already been taken.")
        if (s.byLogin(sn) != null) invalid("The screen name has already been taken.")
        val u = s.insert("users", j("email" to email, "screen_name" to sn, "password" to pw, "name" to "${p("first").orEmpty()} ${p("last").orEmpty()}".trim(),
            "gender" to p("gender"), "dob" to s.parseDate(p("dob")), "newsletter" to bool("newsletter"), "devices" to listOfNotNull(p("device_id")),
            "credits" to s.config.int("signup_credits").orZero(), "settings" to j()))
        ok("Your account was created.", "token" to s.login(u), "user" to s.user(u, u.id()))
    }
    post("users/unique", auth = false) {
        val email = p("email")?.trim().orEmpty(); val sn = p("screen_name")?.trim().orEmpty()
        if (email.isNotEmpty() && s.byLogin(email) != null) invalid("The email has already been taken.")
        if (sn.isNotEmpty() && s.byLogin(sn) != null) invalid("The screen name has already been taken.")
        j("success" to true)
    }
    post("auth/login", auth = false) {
        val u = s.byLogin(need("email"))?.takeIf { it.str("password") == p("password") } ?: fail(403, "These credentials do not match our records.", "invalid_credentials")
        p("device_id")?.let { d -> if (d !in u.strs("devices")) u["devices"] = u.strs("devices") + d }
        j("token" to s.login(u), "user" to s.user(u, u.id()))
    }
    post("auth/token", auth = false) {   // the app's getAppToken (Constants.LOGIN_FOR_TOKEN_URL)
        val u = s.byLogin(need("unknownMember[screen_name]"))?.takeIf { it.str("password") == p("unknownMember[password]") } ?: fail(403, "These credentials do not match our records.", "invalid_credentials")
        j("token" to s.login(u))
    }
    post("auth/socials/{provider}", auth = false) {
        // The provider's token cannot be checked here: an e-mail met for the first time makes an account
        // linked to the provider, and only accounts linked to it can sign in through it.
        val provider = v("provider"); val email = need("email").trim()
        val u = s.byLogin(email)?.also { if (provider !in it.strs("socials")) fail(403, "This e-mail signs in with a password.", "invalid_credentials") }
            ?: run {
                val sn = p("screen_name")?.takeIf { it.isNotBlank() } ?: email.substringBefore('@')
                if (s.byLogin(sn) != null) invalid("The screen name has already been taken.")
                s.insert("users", j("email" to email, "screen_name" to sn, "name" to p("name"), "password" to (p("password")?.takeIf { it.isNotBlank() } ?: java.util.UUID.randomUUID().toString()),
                    "photo" to p("photoUrl")?.takeIf { it.startsWith("http") }, "socials" to listOf(provider), "settings" to j(), "credits" to s.config.int("signup_credits").orZero()))
            }
        j("token" to s.login(u), "user" to s.user(u, u.id()))
    }
    delete("auth/socials/{provider}") { me["socials"] = me.strs("socials") - v("provider"); ok("Unlinked.") }
    post("auth/password/forgot", auth = false) {
        val u = s.byLogin(need("email")) ?: invalid("We can't find a user with that e-mail address.")
        s.insert("resets", j("user_id" to u.id(), "code" to java.util.UUID.randomUUID().toString().take(8)))
        ok("We have e-mailed your password reset link.")
    }
    get("user/logout") {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        s.tokens.remove(token)
        p("device_id")?.let { d -> me["devices"] = me.strs("devices") - d }
        ok("Logged out.")
    }
    post("user/udid") { me["devices"] = (me.strs("devices") + need("device_id")).distinct(); ok("Device saved.") }
    get("user") { s.user(me, meId, true) }
    post("user") {
        val u = me
        p("current_password")?.let { cur ->
            if (cur != u.str("password")) fail(403, "The current password is incorrect.", "invalid_credentials")
            val pw = need("password")
            if (pw.length < 6) invalid("The password must be at least 6 characters.")
            if (p("password_confirmation") != pw) invalid("The password confirmation does not match.")
            u["password"] = pw
        }
        p("email")?.trim()?.let { e ->
            if (!EMAIL.matches(e)) invalid("The email must be a valid email address.")
            if (s.byLogin(e)?.let { it.id() != u.id() } == true) invalid("The email has already been taken.")
            u["email"] = e
        }
        listOf("name", "gender", "country", "bio", "status").forEach { k -> p(k)?.let { u[k] = it } }
        p("dob")?.let { u["dob"] = s.parseDate(it) ?: invalid("The dob is not a valid date.") }
        s.save(files["photo"] ?: files["profile_image"] ?: files["file"], "photo")?.let { u["photo"] = it }
        s.save(files["cover"], "cover")?.let { u["cover"] = it }
        s.touch(u)
        ok("Your profile was saved.", "user" to s.user(u, meId, true))
    }
    post("user/terminate-account") {
        val id = meId!!
        s.where("recordings", "user_id", id).forEach { s.remove("recordings", it.id()); s.dropId("recordings", it.id()) }
        s.where("playlists", "user_id", id).forEach { s.remove("playlists", it.id()) }
        s.where("circles", "user_id", id).forEach { s.remove("circles", it.id()); s.dropId("circles", it.id()) }
        s.remove("users", id); s.dropId("users", id)
        s.tokens.values.removeIf { it == id }
        ok("Your account was deleted.")
    }
    get("user/settings") {
        val st = s.settings(me)
        fun opt(on: Boolean) = j("sel" to if (on) "on" else "off", "options" to listOf(true, false).map { j("value" to if (it) "on" else "off", "description" to if (it) "On" else "Off", "selected" to (it == on)) })
        j("notifications" to opt(st.bool("notifications")), "profile_visibility" to opt(st.bool("profile_visibility")), "featured_on" to opt(st.bool("featured_on")),
            "family_filter" to opt(st.bool("filter_offensive")), "duets" to opt(st.bool("notifications")), "fan" to opt(st.bool("notifications")), "new_entry" to opt(st.bool("notifications")))
    }
    post("user/settings") {
        val st = me.obj("settings")
        Store.SETTINGS.forEach { (k, _) -> bool(k)?.let { st[k] = it } }
        ok("Settings saved.", "user" to s.user(me, meId))
    }

    // ---- users ----
    get("users", auth = false) { userPage(s.all("users").map { it.id() }) }
    fun profile(r: Req): J = with(r) { user().also { if (s.blocked(it.id(), meId)) fail(403, "This member has blocked you.", "BLOCKED") }.let { s.user(it, meId, true)!! } }
    get("users/{user_id}", auth = false) { profile(this) }
    get("users/{user_id}/profile", auth = false) { profile(this) }
    get("users/{userId}/fans", auth = false) { userPage(s.ofB("fav_users", user("userId").id())) }
    get("users/{userId}/badges", auth = false) { page(s.badges(user("userId").id()), null) { it } }
    post("users/{userId}/notify") {
        val u = user("userId"); if (s.blocked(u.id(), meId)) fail(403, "This member has blocked you.", "BLOCKED")
        s.add("notify_users", meId!!, u.id()); ok("You will be told when ${u.str("screen_name")} sings.")
    }
    delete("users/{userId}/notify") { s.del("notify_users", meId!!, user("userId").id()); ok("Removed.") }
    post("users/{item_id}/block") {
        val u = user("item_id"); if (u.id() == meId) invalid("You cannot block yourself.")
        s.add("block_users", meId!!, u.id()); s.del("fav_users", u.id(), meId); s.del("fav_users", meId, u.id()); ok("${u.str("screen_name")} is blocked.")
    }
    delete("users/{item_id}/block") { s.del("block_users", meId!!, user("item_id").id()); ok("Unblocked.") }
    get("user/blocking") { userPage(s.ofA("block_users", meId)) }

    // ---- favourites: songs, artists, recordings, users (follows), playlists, message-board threads ----
    for ((prefix, kind) in listOf("songs/{id}" to "songs", "artists/{id}" to "artists", "recordings/{id}" to "recordings", "users/{id}" to "users",
            "playlists/{id}" to "playlists", "message-board/thread/{id}" to "threads")) {
        post("$prefix/favorite") {
            val target = s.row(kind, vi("id")) ?: notFound("Item")
            if (kind == "users" && (target.id() == meId || s.blocked(target.id(), meId))) fail(403, "You cannot follow this member.", "BLOCKED")
            if (kind == "recordings") viewRecording(target)
            if (s.add("fav_$kind", meId!!, target.id())) when (kind) {
                "users" -> s.notify(target.id(), meId, "follow", "${me.str("screen_name")} is now your fan.", mapOf("user" to meId))
                "recordings" -> s.notify(target.int("user_id"), meId, "favorite", "${me.str("screen_name")} added your recording to favorites.", mapOf("my_recording" to target.id()))
                "playlists" -> s.notify(target.int("user_id"), meId, "favorite", "${me.str("screen_name")} added your playlist to favorites.", mapOf("user" to meId))
            }
            ok("Added to favorites.")
        }
        delete("$prefix/favorite") { s.del("fav_$kind", meId!!, vi("id")); ok("Removed from favorites.") }
    }
    fun favs(kind: String, owner: J, r: Req): J = with(r) {
        val ids = if (owner.id() == meId || s.settings(owner).bool("public_favorites")) s.ofA("fav_$kind", owner.id()) else emptyList()
        when (kind) {
            "users" -> userPage(ids)
            "songs" -> songPage(ids.mapNotNull { s.row("songs", it) })
            "artists" -> page(ids.mapNotNull { s.row("artists", it) }, "{\"name\":\"ASC\"}") { s.artist(it, meId) }
            "recordings" -> recPage(ids.mapNotNull { s.row("recordings", it) }.filter { s.canSee(it, meId) })
            else -> page(ids.mapNotNull { s.row("playlists", it) }.filter { s.canSeePlaylist(it, meId) }, "{\"title\":\"ASC\"}") { s.playlist(it, meId) }
        }
    }
    for ((k, kind) in listOf("artist" to "artists", "recording" to "recordings", "song" to "songs", "playlist" to "playlists")) {
        get("user/favorites/$k") { favs(kind, me, this) }
        get("users/{userId}/favorites/$k", auth = false) { favs(kind, user("userId"), this) }
    }
    get("user/following") { favs("users", me, this) }
    get("users/{userId}/following", auth = false) { favs("users", user("userId"), this) }

    // ---- catalog ----
    get("artists", auth = false) { page(s.all("artists"), "{\"name\":\"ASC\"}") { s.artist(it, meId) } }
    get("artists/{artistId}", auth = false) { s.artist(s.row("artists", vi("artistId")) ?: notFound("Artist"), meId) }
    get("artists/{artistId}/songs", auth = false) { songPage(s.where("songs", "artist_id", vi("artistId"))) }
    get("artists/{artistId}/duets", auth = false) { songPage(s.where("songs", "artist_id", vi("artistId")).filter { it.bool("duet") }) }
    get("artists/{artistId}/genres", auth = false) { page(s.where("songs", "artist_id", vi("artistId")).mapNotNull { s.row("genres", it.int("genre_id")) }.distinct(), "{\"name\":\"ASC\"}") { s.genre(it) } }
    get("artists/{artistId}/related", auth = false) {
        val genres = s.where("songs", "artist_id", vi("artistId")).map { it.int("genre_id") }.toSet()
        page(s.all("artists").filter { a -> a.id() != vi("artistId") && s.where("songs", "artist_id", a.id()).any { it.int("genre_id") in genres } }, "{\"name\":\"ASC\"}") { s.artist(it, meId) }
    }
    get("artists/{artistId}/recordings", auth = false) { recPage(visible().filter { s.row("songs", it.int("song_id"))?.int("artist_id") == vi("artistId") }) }
    get("genres", auth = false) { page(s.all("genres"), "{\"name\":\"ASC\"}") { s.genre(it) } }
    get("genres/{genreId}/songs", auth = false) { songPage(s.where("songs", "genre_id", vi("genreId"))) }
    get("genres/{genreId}/recordings", auth = false) { recPage(visible().filter { s.row("songs", it.int("song_id"))?.int("genre_id") == vi("genreId") }) }
    get("songs", auth = false) { songPage(s.all("songs")) }
    get("songs/featured", auth = false) { songPage(s.all("songs").filter { it.bool("featured") }) }
    get("songs/recent", auth = false) { songPage(s.all("songs"), NEWEST) }
    get("songs/trending", auth = false) { songPage(s.all("songs"), "{\"popularity\":\"DESC\"}") }
    get("songs/{songId}/recordings", auth = false) { recPage(visible().filter { it.int("song_id") == vi("songId") }) }
    get("media/artwork", auth = false) { page(s.all("media").filter { it.str("type") == "artwork" }, NEWEST) { s.image(it) } }
    get("media/contests", auth = false) { page(s.all("media").filter { it.str("type") == "contest" }, NEWEST) { s.image(it) } }

    // ---- recording lists ----
    get("recordings", auth = false) { recPage(visible()) }
    get("recordings/featured", auth = false) { recPage(visible().filter { it.bool("featured") }.ifEmpty { visible() }, "{\"popularity\":\"DESC\"}") }
    get("recordings/trending", auth = false) { recPage(visible(), "{\"popularity\":\"DESC\"}") }
    get("recordings/snappenin", auth = false) { recPage(visible().filter { s.loves(it.id()) + s.reacts(it.id()).size + it.int("views").orZero() > 0 }, "{\"popularity\":\"DESC\"}") }
    get("users/recent/recordings", auth = false) { recPage(visible().groupBy { it.int("user_id") }.values.map { l -> l.maxByOrNull { it.str("created_at")!! }!! }) }
    get("recordings/from/inner-circles") { recPage(visible().filter { r -> s.circlesOf(r.id()).any { s.member(it, meId) } }) }
    get("recordings/from/favorite-users") { val f = s.ofA("fav_users", meId).toSet(); recPage(visible().filter { it.int("user_id") in f }) }
    get("duets", auth = false) { recPage(visible().filter { s.isOpen(it) && it.bool("duet") }) }
    get("jams", auth = false) { recPage(visible().filter { s.isOpen(it) && !it.bool("duet") }) }
    get("duets/completed", auth = false) { recPage(visible().filter { s.row("recordings", it.int("parent_id"))?.bool("duet") == true }) }
    get("users/{userId}/recordings", auth = false) { val u = user("userId"); recPage(visible().filter { it.int("user_id") == u.id() && (u.id() == meId || !s.isOpen(it) || it.el("view_on_profile")?.asBoolean != false) }) }
    get("users/{userId}/recordings/open", auth = false) { recPage(visible().filter { it.int("user_id") == user("userId").id() && s.isOpen(it) }) }
    get("users/{userId}/jams", auth = false) { recPage(visible().filter { it.int("user_id") == user("userId").id() && s.isOpen(it) && !it.bool("duet") }) }
    get("users/{userId}/duets", auth = false) { recPage(visible().filter { it.int("user_id") == user("userId").id() && s.isOpen(it) && it.bool("duet") }) }
    get("users/{user_id}/recordings/featured", auth = false) { val u = user(); recPage(s.featuredOn(u.id()).filter { s.canSee(it, meId) && s.settings(u).bool("featured_on") }) }
    get("user/recordings") { recPage(s.where("recordings", "user_id", meId)) }
    get("user/recent") {
        val played = s.where("plays", "user_id", meId).sortedByDescending { it.id() }.mapNotNull { s.row("recordings", it.int("recording_id")) }.filter { s.canSee(it, meId) }.distinct()
        page(played, null) { j("item_type" to "recording", "item" to s.rec(it, meId)) }
    }
    get("recordings/tag", auth = false) {
        val t = p("q")?.trim()?.removePrefix("#")?.lowercase().orEmpty()
        (s.all("recordings").flatMap { it.strs("tags") } + s.all("threads").flatMap { it.strs("tags") }).distinct().filter { it.lowercase().startsWith(t) }.sorted().take(20)
    }
    fun tagged(r: J, t: String) = r.strs("tags").any { it.equals(t.removePrefix("#"), true) }
    get("tag/{tagText}/recording", auth = false) { recPage(visible().filter { tagged(it, v("tagText")) }) }
    get("user/recordings/tag/{tagText}") { recPage(s.where("recordings", "user_id", meId).filter { tagged(it, v("tagText")) }) }
    get("users/{user_id}/recordings/tag/{tagText}", auth = false) { recPage(visible().filter { it.int("user_id") == user().id() && tagged(it, v("tagText")) }) }
    get("tag/{tagText}/thread", auth = false) { page(s.all("threads").filter { tagged(it, v("tagText")) }, NEWEST) { s.thread(it, meId) } }

    // ---- one recording ----
    for (path in listOf("recordings/{recordingId}", "duets/{recordingId}")) {
        get(path, auth = false) { viewRecording(recording()) }
        get("$path/play", auth = false) {
            val r = recording(); viewRecording(r)
            if (r.el("track_views")?.asBoolean != false) r["views"] = r.int("views").orZero() + 1
            s.insert("plays", j("user_id" to meId, "recording_id" to r.id()))
            s.rec(r, meId)
        }
    }
    post("recordings/{recordingId}/love") {
        val r = recording(); viewRecording(r)
        if (r.el("allow_loves")?.asBoolean == false) invalid("Loves are turned off for this recording.")
        if (s.add("love_recordings", meId!!, r.id())) s.notify(r.int("user_id"), meId, "love", "${me.str("screen_name")} loves your recording.", mapOf("my_recording" to r.id()))
        ok("Loved.")
    }
    delete("recordings/{recordingId}/love") { s.del("love_recordings", meId!!, recording().id()); ok("Love removed.") }
    post("recordings/{recordingId}/react") {
        val r = recording(); viewRecording(r)
        val type = s.row("reaction_types", int("reaction_id")) ?: invalid("Unknown reaction.")
        val old = s.reacts(r.id()).firstOrNull { it.int("user_id") == meId }
        old?.let { s.remove("reacts", it.id()) }
        if (old?.int("reaction_id") != type.id()) {
            s.insert("reacts", j("user_id" to meId, "recording_id" to r.id(), "reaction_id" to type.id()))
            s.notify(r.int("user_id"), meId, "reaction", "${me.str("screen_name")} reacted ${type.str("name")} to your recording.", mapOf("my_recording" to r.id()))
        }
        ok(if (old?.int("reaction_id") == type.id()) "Reaction removed." else "Reaction saved.", "reactions" to s.rec(r, meId)!!.get("reactions"))
    }
    get("recordings/{recordingId}/comments", auth = false) {
        viewRecording(recording())
        page(s.where("comments", "recording_id", vi("recordingId")), NEWEST) { c ->
            j("id" to c.id().toString(), "owner_id" to c.int("user_id"), "reported" to 0, "created_at" to c.str("created_at"), "updated_at" to c.str("updated_at"),
                "body" to c.str("body"), "owner" to s.user(s.row("users", c.int("user_id")), meId))
        }
    }
    fun comment(r: Req, edit: Boolean): J = with(r) {
        val rec = recording(); viewRecording(rec)
        if (rec.el("allow_comments")?.asBoolean == false) invalid("Comments are turned off for this recording.")
        val c = if (edit) s.where("comments", "recording_id", rec.id()).lastOrNull { it.int("user_id") == meId } ?: notFound("Comment")
                else s.insert("comments", j("user_id" to meId, "recording_id" to rec.id())).also {
                    s.notify(rec.int("user_id"), meId, "comment", "${me.str("screen_name")} commented on your recording.", mapOf("my_recording" to rec.id())) }
        c["body"] = need("body"); s.touch(c)
        ok("Comment saved.", "model" to j("id" to c.id().toString(), "owner_id" to meId, "body" to c.str("body"), "created_at" to c.str("created_at"), "owner" to s.user(me, meId)))
    }
    post("recordings/{recordingId}/comments") { comment(this, false) }
    put("recordings/{recordingId}/comments") { comment(this, true) }

    // ---- my recordings ----
    get("user/recordings/{recordingId}") { s.rec(own(), meId) }
    delete("user/recordings/{recordingId}") {
        val r = own(); s.remove("recordings", r.id()); s.dropId("recordings", r.id())
        s.all("pitems").filter { it.int("recording_id") == r.id() }.forEach { s.remove("pitems", it.id()) }
        s.where("submissions", "recording_id", r.id()).forEach { s.remove("submissions", it.id()) }
        ok("The recording was deleted.")
    }
    post("user/recordings/{recordingId}/notify") {
        val r = own(); r["notify_ready"] = true
        s.insert("notifications", j("user_id" to meId, "type" to "recording_ready", "message" to "Your recording is ready.", "payload" to j("my_recording" to r.id().toString())))
        ok("You will be told when the recording is ready.")
    }
    post("user/recordings/{recordingId}/sync") { val r = own(); r["legacy_id"] = r.str("legacy_id") ?: "L${r.id()}"; r["synced_at"] = s.now(); ok("The recording was synced.") }
    post("user/recordings/{recordingId}") {
        val r = own()
        for (k in listOf("private", "members_only", "view_on_profile", "allow_duets", "allow_comments", "allow_loves", "allow_share", "track_views", "offensive")) bool(k)?.let { r[k] = it }
        p("info")?.let { r["info"] = it }
        p("tags")?.let { r["tags"] = splitTags(it) }
        if (form.containsKey("cited[]")) r["cited"] = ints("cited")
        (s.save(files["file"] ?: files["thumb"] ?: files.values.firstOrNull(), "cover") ?: s.image(int("media_id")))?.let { r["cover"] = it }
        if (form.containsKey("inner_circles[]") || form.containsKey("circles[]")) shareToCircles(r, ints("inner_circles") + ints("circles"))
        ints("contests").forEach { submitTo(it.toString(), r, quiet = true) }
        s.touch(r)
        ok("The recording was saved.", "model" to s.rec(r, meId))
    }

    // ---- recorder: init, start, stop, upload ----
    fun source(r: Req): Pair<J, J?> = with(r) {
        when (v("branch")) {
            "songs" -> (s.row("songs", vi("branchId")) ?: notFound("Song")) to null
            "recordings", "duets" -> {
                val parent = recording("branchId"); viewRecording(parent)
                if (!s.isOpen(parent)) invalid("This recording is not open for duets or jams.")
                (s.row("songs", parent.int("song_id")) ?: notFound("Song")) to parent
            }
            else -> notFound("Item")
        }
    }
    get("{branch}/{branchId}/record", auth = true) {
        val (song, _) = source(this)
        val limit = s.config.int("free_recordings_limit") ?: 100
        if (!s.gold(me) && (song.bool("gold") || s.where("recordings", "user_id", meId).size >= limit))
            fail(412, if (song.bool("gold")) "This song is for gold members." else "You reached the free recordings limit.", "FREE_LIMIT_REACHED")
        s.song(song, meId, full = true)
    }
    post("{branch}/{branchId}/start") {
        source(this)
        val uuid = java.util.UUID.randomUUID().toString()
        s.sessions[uuid] = j("user_id" to meId, "branch" to v("branch"), "branch_id" to vi("branchId"), "started_at" to s.now())
        uuid
    }
    post("{branch}/{branchId}/stop") {
        val ses = s.sessions[need("uuid")]?.takeIf { it.int("user_id") == meId && it.int("branch_id") == vi("branchId") } ?: notFound("Record session")
        ses["stopped_at"] = s.now(); ok("The record session was closed.")
    }
    post("uploader") {
        val ses = s.sessions[need("uuid")]?.takeIf { it.int("user_id") == meId } ?: notFound("Record session")
        val file = files["recording"] ?: files.values.firstOrNull { it.name != "file" } ?: invalid("The recording file is required.")
        val parent = if (ses.str("branch") == "songs") null else s.row("recordings", ses.int("branch_id"))
        val song = s.row("songs", parent?.int("song_id") ?: ses.int("branch_id")) ?: notFound("Song")
        val r = s.insert("recordings", j("user_id" to meId, "song_id" to song.id(), "parent_id" to parent?.id(), "part" to p("part"),
            "duet" to (song.bool("duet") && parent == null), "media" to s.save(file, "rec"), "info" to p("info").orEmpty(), "tags" to splitTags(p("tags").orEmpty()),
            "meta" to p("meta"), "device" to p("device"), "mmsb" to bool("mmsb"), "cited" to ints("cited"), "uuid" to p("uuid"), "views" to 0,
            "webcam" to Regex("hdlr.{8}vide", RegexOption.DOT_MATCHES_ALL).containsMatchIn(String(file.bytes, Charsets.ISO_8859_1)), "latency" to runCatching { com.google.gson.JsonParser.parseString(p("meta")).asJsonObject.int("latency") }.getOrNull()))
        for (k in listOf("private", "members_only", "view_on_profile", "allow_duets", "allow_comments", "allow_loves", "allow_share", "track_views", "offensive"))
            r[k] = bool(k) ?: (k in setOf("view_on_profile", "allow_comments", "allow_loves", "allow_share", "track_views"))
        if (parent != null) r["allow_duets"] = false
        (s.save(files["file"], "cover") ?: s.image(int("media_id")))?.let { r["cover"] = it }
        s.sessions.remove(p("uuid"))
        shareToCircles(r, ints("inner_circles"))
        all("contests").forEach { submitTo(it, r, quiet = true) }
        val who = me.str("screen_name")
        if (!r.bool("private")) s.ofB("notify_users", meId).forEach { s.notify(it, meId, "sing", "$who just sang ${song.str("title")}.", mapOf("recording" to r.id())) }
        parent?.let { s.notify(it.int("user_id"), meId, "duet", "$who sang with your recording of ${song.str("title")}.", mapOf("recording" to r.id())) }
        r.ints("cited").forEach { s.notify(it, meId, "mention", "$who mentioned you in a recording.", mapOf("recording" to r.id())) }
        ok("The recording was uploaded.", "model" to s.rec(r, meId))
    }

    // ---- playlists ----
    fun pl(r: Req, k: String = "playlistId"): J = with(r) { s.row("playlists", vi(k))?.takeIf { s.canSeePlaylist(it, meId) } ?: notFound("Playlist") }
    fun mine(r: Req, k: String = "playlistId"): J = with(r) { pl(this, k).also { p -> allow(p.int("user_id") == meId || s.member(s.row("circles", p.int("inner_circle_id")), meId), "This playlist is not yours.") } }
    fun addItems(p: J, ids: List<Int>, r: Req) = with(r) {
        ids.forEach { id ->
            val rec = s.row("recordings", id)?.takeIf { s.canSee(it, meId) } ?: notFound("Recording")
            if (s.items(p.id()).none { it.int("recording_id") == rec.id() })
                s.insert("pitems", j("playlist_id" to p.id(), "recording_id" to rec.id(), "position" to (s.items(p.id()).maxOfOrNull { it.int("position")!! } ?: 0) + 1))
        }
        s.touch(p)
    }
    fun itemsPage(r: Req, p: J) = with(r) {
        page(s.items(p.id()).filter { s.row("recordings", it.int("recording_id"))?.let { rec -> s.canSee(rec, meId) } == true }, null) { s.rec(s.row("recordings", it.int("recording_id")), meId, it.id()) }
    }
    get("user/playlists") { page(s.where("playlists", "user_id", meId), "{\"title\":\"ASC\"}") { s.playlist(it, meId) } }
    post("user/playlists") {
        val p = s.insert("playlists", j("user_id" to meId, "title" to need("title"), "description" to p("description").orEmpty(), "private" to (bool("private") ?: false)))
        addItems(p, ints("recordings"), this)
        ok("The playlist was created.", "model" to s.playlist(p, meId))
    }
    get("user/playlists/{playlistId}") {
        val p = pl(this)
        s.playlist(p, meId)!!.also { o -> o["items"] = itemsPage(this, p).also { pg -> pg["data"] = pg.getAsJsonArray("data").map { e -> j("item_type" to "recording", "item" to e) } } }
    }
    put("user/playlists/{playlistId}") {
        val p = mine(this)
        p("title")?.let { p["title"] = it }; p("description")?.let { p["description"] = it }
        listOf("private", "shuffle", "repeat").forEach { k -> bool(k)?.let { p[k] = it } }
        s.touch(p); ok("The playlist was saved.", "model" to s.playlist(p, meId))
    }
    delete("user/playlists/{playlistId}") {
        val p = pl(this); allow(p.int("user_id") == meId, "This playlist is not yours.")
        s.remove("playlists", p.id()); s.dropId("playlists", p.id()); s.items(p.id()).forEach { s.remove("pitems", it.id()) }
        ok("The playlist was deleted.")
    }
    get("user/playlists/{playlistId}/recordings") { itemsPage(this, pl(this)) }
    post("user/playlists/{playlistId}/recordings") { addItems(mine(this), ints("recordings"), this); ok("Added to the playlist.") }
    post("user/playlists/{playlistId}/recordings/{recordingId}") { addItems(mine(this), listOf(vi("recordingId")), this); ok("Added to the playlist.") }
    delete("user/playlists/{playlistId}/recordings/{pivotId}") {
        val p = mine(this)
        val item = s.items(p.id()).firstOrNull { it.id() == vi("pivotId") } ?: notFound("Playlist item")
        s.remove("pitems", item.id()); s.touch(p); ok("Removed from the playlist.")
    }
    post("user/playlists/{playlistId}/sort") {
        val p = mine(this); val order = ints("order")
        s.items(p.id()).sortedBy { order.indexOf(it.int("recording_id")).let { i -> if (i < 0) Int.MAX_VALUE else i } }.forEachIndexed { i, it -> it["position"] = i + 1 }
        s.touch(p); ok("The playlist was sorted.")
    }
    post("playlists/{playlistId}/play", auth = false) { val p = pl(this); p["views"] = p.int("views").orZero() + 1; ok("Played.") }
    get("users/{userId}/playlists", auth = false) { page(s.where("playlists", "user_id", user("userId").id()).filter { s.canSeePlaylist(it, meId) }, "{\"title\":\"ASC\"}") { s.playlist(it, meId) } }
    get("users/{userId}/playlists/{playlistId}", auth = false) { s.playlist(pl(this).takeIf { it.int("user_id") == vi("userId") } ?: notFound("Playlist"), meId) }
    get("users/{userId}/playlists/{playlistId}/recordings", auth = false) { itemsPage(this, pl(this).takeIf { it.int("user_id") == vi("userId") } ?: notFound("Playlist")) }

    // ---- notifications ----
    get("user/notifications") { page(s.where("notifications", "user_id", meId), NEWEST) { s.notification(it) } }
    post("user/notifications/mark_as_read") { s.where("notifications", "user_id", meId).filter { it.el("read_at") == null }.forEach { it["read_at"] = s.now() }; ok("All notifications are read.") }
    fun notif(r: Req, k: String) = with(r) { s.row("notifications", v(k).toIntOrNull())?.takeIf { it.int("user_id") == meId } ?: notFound("Notification") }
    post("user/notifications/{notification_id}") { notif(this, "notification_id").let { if (it.el("read_at") == null) it["read_at"] = s.now() }; ok("Read.") }
    delete("user/notifications/{notification_id}") { s.remove("notifications", notif(this, "notification_id").id()); ok("Removed.") }
    post("user/invitations/{notifId}") { notif(this, "notifId")["read_at"] = s.now(); ok("Invitation accepted.") }
}

fun splitTags(s: String) = s.split(',', ' ').map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }.distinct()

/** Shares a recording with the circles given (the user must belong to each; the circle must take shared recordings unless run by the user). */
fun Req.shareToCircles(r: J, ids: List<Int>) {
    store.ofB("ic_recordings", r.id()).forEach { store.del("ic_recordings", it, r.id()) }
    ids.distinct().forEach { id ->
        val c = store.row("circles", id) ?: notFound("Inner circle")
        val runs = c.int("user_id") == meId || store.has("ic_admin", id, meId)
        allow(store.member(c, meId) && (runs || c.bool("share_recordings")), "You cannot share recordings with ${c.str("title")}.")
        store.add("ic_recordings", id, r.id())
        c.int("playlist_id")?.let { pid -> if (store.items(pid).none { it.int("recording_id") == r.id() })
            store.insert("pitems", j("playlist_id" to pid, "recording_id" to r.id(), "position" to store.items(pid).size + 1)) }
    }
}
