// Stand-in of the app's backend server: the endpoints of inner circles (members, admins, invites),
// contests (rounds, participants, auditions, submissions), the shop (categories, products, orders paid
// with credits, gifts, tips), payment and subscription history, reports and message boards.
package stubserver

import java.util.UUID

/**
 * Serves the inner-circle, contest, shop, payment, report and message-board routes. Each handler
 * loads its row through helpers such as circle() or contest(), which call notFound when there is
 * no row, checks the caller with allow or invalid, edits the rows in place and then sends notify.
 * A user joins a circle by accepting an unanswered invite written by inviteTo. Recordings are
 * submitted to the last round that rounds() returns. closeRound makes every active participant
 * without a submission in that round inactive. orders/charge takes only the credits processor;
 * grant applies the product to the recipient, unless it is distributable and goes to inventory
 * instead.
 */
fun Req.circle(k: String = "circle_id"): J = store.row("circles", vi(k)) ?: notFound("Inner circle")
fun Req.runs(c: J) = c.int("user_id") == meId || store.has("ic_admin", c.id(), meId)
fun Req.contest(k: String = "contestId"): J = store.row("contests", v(k).toIntOrNull()) ?: notFound("Contest")
fun Req.hosts(c: J) = c.int("user_id") == meId || c.int("cohost_id") == meId
fun Req.who(anonymous: Boolean = false) = if (anonymous) "Someone" else me.str("screen_name")

/** Invites [uid] into circle [c] (once; members are skipped). */
fun Req.inviteTo(c: J, uid: Int, admin: Boolean = false) {
    val s = store
    s.row("users", uid) ?: notFound("User")
    if (s.member(c, uid) || s.blocked(uid, meId)) return
    if (s.all("invites").any { it.str("item_type") == "inner_circle" && it.int("item_id") == c.id() && it.int("invited_id") == uid && it.el("accepted") == null }) return
    val i = s.insert("invites", j("inviter_id" to meId, "invited_id" to uid, "item_type" to "inner_circle", "item_id" to c.id(), "admin" to admin,
        "message" to "${who()} invites you to ${c.str("title")}."))
    s.notify(uid, meId, "invite", i.str("message")!!, mapOf("invite" to i.id(), "ic" to c.id()))
}

/** Submits recording [r] to the contest's current round; with [quiet] a refusal is only reported as false. */
fun Req.submitTo(contestId: String, r: J, quiet: Boolean = false): Boolean {
    val s = store
    val c = s.row("contests", contestId.toIntOrNull()) ?: if (quiet) return false else notFound("Contest")
    val why = when {
        r.int("user_id") != meId -> "This recording is not yours."
        !s.canSubmit(c, meId) -> "You cannot submit to this contest now."
        c.bool("new_recordings_only") && r.str("created_at")!! < (c.str("start_at") ?: c.str("created_at")!!) -> "This contest takes only recordings made after it started."
        s.all("submissions").any { it.int("contest_id") == c.id() && it.int("recording_id") == r.id() } -> "This recording was already submitted."
        else -> null
    }
    if (why != null) { if (quiet) return false; invalid(why) }
    val round = s.rounds(c.id()).last()
    s.insert("submissions", j("contest_id" to c.id(), "round_id" to round.id(), "recording_id" to r.id(), "user_id" to meId, "votes" to 0))
    round.int("playlist_id")?.let { pid -> s.insert("pitems", j("playlist_id" to pid, "recording_id" to r.id(), "position" to s.items(pid).size + 1)) }
    listOfNotNull(c.int("user_id"), c.int("cohost_id")).forEach { s.notify(it, meId, "submission", "${who()} submitted a recording to ${c.str("name")}.", mapOf("contest" to c.id())) }
    return true
}

/** What a product gives to [u] ([qty] times): gold days, credits, snapicons, name colours. */
fun Store.grant(p: J, qty: Int, u: J): Pair<String?, String?> {
    val g = p.obj("grants")
    var span: Pair<String?, String?> = null to null
    g.int("gold_days")?.let { days ->
        val start = u.str("subscription_ends_at")?.takeIf { gold(u) && it > now() } ?: now()
        u["gold"] = true; u["subscription_ends_at"] = later(days * qty, start); span = start to u.str("subscription_ends_at")
    }
    g.int("credits")?.let { u["credits"] = u.int("credits").orZero() + it * qty }
    g.str("snapicon")?.let { n -> u.obj("snapicons")[n] = u.obj("snapicons").int(n).orZero() + qty }
    g.el("colors")?.let { u["colors"] = j("colors" to it, "type" to (g.str("colors_type") ?: "gradient")) }
    return span
}

fun StubServer.moreRoutes() {
    val s = store
    // ---- inner circles ----
    fun circles(r: Req, list: List<J>) = r.page(list, "{\"updated_at\":\"DESC\"}") { s.circle(it, r.meId) }
    get("user/inner-circles") { circles(this, s.all("circles").filter { s.member(it, meId) }) }
    get("user/inner-circles/owned") { circles(this, s.where("circles", "user_id", meId)) }
    get("user/inner-circles/admin-of") { circles(this, s.all("circles").filter { s.has("ic_admin", it.id(), meId) }) }
    get("user/inner-circles/member-of") { circles(this, s.all("circles").filter { it.int("user_id") != meId && s.member(it, meId) }) }
    get("users/{user_id}/inner-circles", auth = false) { val u = user(); circles(this, s.all("circles").filter { s.member(it, u.id()) }) }
    get("users/{user_id}/inner-circles/shared") { val u = user(); circles(this, s.all("circles").filter { s.member(it, u.id()) && s.member(it, meId) }) }
    post("user/inner-circles") {
        val c = s.insert("circles", j("user_id" to meId, "title" to need("title"), "description" to p("description").orEmpty(),
            "members_list_visible" to (bool("members_list_visible") ?: true), "share_recordings" to (bool("share_recordings") ?: true)))
        extras(this, c)
        ints("members").forEach { inviteTo(c, it) }
        ints("admins").forEach { inviteTo(c, it, admin = true) }
        ok("The inner circle was created.", "model" to s.circle(c, meId))
    }
    post("user/inner-circles/{circle_id}") {
        val c = circle(); allow(runs(c), "Only the owner and admins can edit this inner circle.")
        p("title")?.let { c["title"] = it }; p("description")?.let { c["description"] = it }
        listOf("members_list_visible", "share_recordings").forEach { k -> bool(k)?.let { c[k] = it } }
        extras(this, c); s.touch(c)
        ok("The inner circle was saved.", "model" to s.circle(c, meId))
    }
    delete("user/inner-circles/{circle_id}") {
        val c = circle(); allow(c.int("user_id") == meId, "Only the owner can delete this inner circle.")
        c.int("playlist_id")?.let { s.remove("playlists", it) }
        s.all("invites").filter { it.str("item_type") == "inner_circle" && it.int("item_id") == c.id() }.forEach { s.remove("invites", it.id()) }
        s.remove("circles", c.id()); s.dropId("circles", c.id())
        ok("The inner circle was deleted.")
    }
    get("user/inner-circles/{circle_id}") {
        val c = circle()
        allow(s.member(c, meId) || s.all("invites").any { it.int("item_id") == c.id() && it.int("invited_id") == meId }, "You are not a member of this inner circle.")
        s.circle(c, meId)
    }
    fun members(c: J) = listOf(c.int("user_id")!!) + s.ofA("ic_member", c.id())
    get("user/inner-circles/{circle_id}/members") {
        val c = circle(); allow(s.member(c, meId) && (c.bool("members_list_visible") || runs(c)), "The member list of this inner circle is hidden.")
        userPage(members(c))
    }
    get("user/inner-circles/{circle_id}/admins") { val c = circle(); allow(s.member(c, meId), "You are not a member of this inner circle."); userPage(s.ofA("ic_admin", c.id())) }
    get("user/inner-circles/{circle_id}/invites") {
        val c = circle(); allow(runs(c), "Only the owner and admins see the invites.")
        page(s.all("invites").filter { it.str("item_type") == "inner_circle" && it.int("item_id") == c.id() && it.el("accepted") == null }, NEWEST) { s.invite(it, meId) }
    }
    post("user/inner-circles/{circle_id}/members") {
        val c = circle(); allow(runs(c), "Only the owner and admins can add members.")
        ints("users").forEach { inviteTo(c, it) }; ok("The invites were sent.")
    }
    delete("user/inner-circles/{circle_id}/members/{user_id}") {
        val c = circle(); val uid = vi("user_id")
        allow(runs(c) && uid != c.int("user_id"), "You cannot remove this member.")
        s.del("ic_member", c.id(), uid); s.del("ic_admin", c.id(), uid); ok("The member was removed.")
    }
    post("user/inner-circles/{circle_id}/admins") {
        val c = circle(); allow(c.int("user_id") == meId, "Only the owner can choose admins.")
        ints("users").forEach { if (!s.has("ic_member", c.id(), it)) invalid("Admins must be members first."); s.add("ic_admin", c.id(), it) }
        ok("The admins were added.")
    }
    delete("user/inner-circles/{circle_id}/admins/{user_id}") {
        val c = circle(); allow(c.int("user_id") == meId || vi("user_id") == meId, "Only the owner can remove admins.")
        s.del("ic_admin", c.id(), vi("user_id")); ok("The admin was removed.")
    }
    post("user/inner-circles/{circle_id}/leave") {
        val c = circle(); if (c.int("user_id") == meId) invalid("The owner cannot leave; delete the inner circle instead.")
        if (!s.del("ic_member", c.id(), meId!!)) invalid("You are not a member of this inner circle.")
        s.del("ic_admin", c.id(), meId); ok("You left ${c.str("title")}.")
    }
    delete("user/inner-circles/{circle_id}/recordings/{recording_id}") {
        val c = circle(); val r = recording("recording_id")
        allow(runs(c) || r.int("user_id") == meId, "You cannot remove this recording.")
        s.del("ic_recordings", c.id(), r.id())
        c.int("playlist_id")?.let { pid -> s.items(pid).filter { it.int("recording_id") == r.id() }.forEach { s.remove("pitems", it.id()) } }
        ok("The recording was removed from the inner circle.")
    }
    get("user/inner-circles/{circle_id}/recordings") {
        val c = circle(); allow(s.member(c, meId), "You are not a member of this inner circle.")
        recPage(s.ofA("ic_recordings", c.id()).mapNotNull { s.row("recordings", it) })
    }
    get("user/inner-circles/{circle_id}/members-lookup") {
        val c = circle(); allow(s.member(c, meId), "You are not a member of this inner circle.")
        userPage(members(c).filter { bool("gold") != true || s.gold(s.row("users", it)) })
    }
    get("user/inner-circles/{circle_id}/users-lookup") {
        val c = circle(); allow(runs(c), "Only the owner and admins can add members.")
        userPage(s.all("users").map { it.id() }.filter { !s.member(c, it) && !s.blocked(it, meId) })
    }

    // ---- invites (inner circles) and contest candidacies ----
    fun inv(r: Req): J = with(r) {
        s.row("invites", v("invite_id").toIntOrNull())?.takeIf { i -> i.int("invited_id") == meId || i.int("inviter_id") == meId ||
            (i.str("item_type") == "contest" && s.row("contests", i.int("item_id"))?.let { hosts(it) } == true) } ?: notFound("Invite")
    }
    get("user/invites") { page(s.all("invites").filter { it.int("invited_id") == meId && it.str("item_type") == "inner_circle" && it.el("accepted") == null }, NEWEST) { s.invite(it, meId) } }
    get("user/invites/{invite_id}") { s.invite(inv(this), meId) }
    for (accept in listOf(true, false)) post("user/invites/{invite_id}/${if (accept) "accept" else "decline"}") {
        val i = inv(this)
        if (i.el("accepted") != null) invalid("This invite was already answered.")
        val contest = if (i.str("item_type") == "contest") s.row("contests", i.int("item_id")) ?: notFound("Contest") else null
        allow(if (contest != null) hosts(contest) else i.int("invited_id") == meId, "This invite is not for you.")
        i["accepted"] = accept; i["accepted_at"] = s.now()
        if (contest != null) {
            if (accept) s.insert("participants", j("contest_id" to contest.id(), "user_id" to i.int("inviter_id"), "active" to true, "recording_id" to i.int("recording_id")))
            s.notify(i.int("inviter_id"), meId, "candidacy", "Your audition for ${contest.str("name")} was ${if (accept) "accepted" else "declined"}.", mapOf("contest" to contest.id()))
        } else if (accept) {
            val c = s.row("circles", i.int("item_id")) ?: notFound("Inner circle")
            s.add("ic_member", c.id(), meId!!); if (i.bool("admin")) s.add("ic_admin", c.id(), meId)
            s.notify(i.int("inviter_id"), meId, "invite_accepted", "${who()} joined ${c.str("title")}.", mapOf("inner_circle" to c.id()))
        }
        ok(if (accept) "Accepted." else "Declined.")
    }

    // ---- contests ----
    fun contests(r: Req, list: List<J>) = r.page(list, NEWEST) { s.contest(it, r.meId) }
    for ((path, status) in listOf("open" to 1, "in-progress" to 2, "upcoming" to 0, "complete" to 3))
        get("contests/$path", auth = false) { contests(this, s.all("contests").filter { s.contestStatus(it) == status }) }
    get("users/{userId}/contests", auth = false) { contests(this, s.where("contests", "user_id", user("userId").id())) }
    get("user/contests") { contests(this, s.all("contests").filter { hosts(it) }) }
    get("user/contests/entered") { contests(this, s.all("participants").filter { it.int("user_id") == meId }.mapNotNull { s.row("contests", it.int("contest_id")) }.distinct()) }
    get("user/contests/can_submit") { contests(this, s.all("contests").filter { s.canSubmit(it, meId) }) }
    get("user/contests/can_submit/{recordingId}") {
        val r = own()
        contests(this, s.all("contests").filter { c -> s.canSubmit(c, meId) && s.all("submissions").none { it.int("contest_id") == c.id() && it.int("recording_id") == r.id() } })
    }
    get("user/contests/{contestId}/recordings") {
        val c = contest(); val since = c.str("start_at") ?: c.str("created_at")!!
        recPage(s.where("recordings", "user_id", meId).filter { r -> (!c.bool("new_recordings_only") || r.str("created_at")!! >= since) &&
            s.all("submissions").none { it.int("contest_id") == c.id() && it.int("recording_id") == r.id() } })
    }
    get("contests/{contestId}", auth = false) { val c = contest(); c["views"] = c.int("views").orZero() + 1; s.contest(c, meId) }
    get("contests/{contestId}/rounds", auth = false) { s.rounds(contest().id()).map { s.round(it, meId) } }
    get("contests/{contestId}/candidacies") {
        val c = contest()
        page(s.all("invites").filter { it.str("item_type") == "contest" && it.int("item_id") == c.id() && it.el("accepted") == null }, NEWEST) {
            j("id" to it.id().toString(), "inviter" to s.user(s.row("users", it.int("inviter_id")), meId), "recording" to s.rec(s.row("recordings", it.int("recording_id")), meId))
        }
    }
    get("contests/{contestId}/submissions", auth = false) {
        page(s.where("submissions", "contest_id", contest().id()), NEWEST) {
            j("id" to it.id(), "votes" to it.int("votes"), "created_at" to it.str("created_at"), "updated_at" to it.str("updated_at"),
                "user" to s.user(s.row("users", it.int("user_id")), meId), "recording" to s.rec(s.row("recordings", it.int("recording_id")), meId))
        }
    }
    get("contests/{contestId}/participants", auth = false) {
        page(s.where("participants", "contest_id", contest().id()), NEWEST) {
            j("id" to it.id(), "active" to it.bool("active"), "exited_round" to it.str("exited_round"), "user" to s.user(s.row("users", it.int("user_id")), meId))
                .also { o -> o["screen_name"] = s.row("users", it.int("user_id"))?.str("screen_name") }
        }
    }
    delete("contests/{contestId}/participants/{memberId}") {
        val c = contest(); allow(hosts(c), "Only the hosts can remove participants.")
        val p = s.participant(c.id(), vi("memberId")) ?: notFound("Participant")
        p["active"] = false; p["exited_round"] = s.rounds(c.id()).lastOrNull()?.id()?.toString() ?: "removed"
        s.notify(p.int("user_id"), meId, "contest", "You were removed from ${c.str("name")}.", mapOf("contest" to c.id()))
        ok("The participant was removed.")
    }
    post("user/contests") {
        val c = s.insert("contests", j("user_id" to meId, "name" to need("name")))
        contestFields(this, c)
        val cat = s.insert("mbcats", j("title" to c.str("name"), "contest_id" to c.id()))
        val t = s.insert("threads", j("category_id" to cat.id(), "user_id" to meId, "title" to c.str("name"), "body" to c.str("description")))
        c["category_id"] = cat.id(); c["thread_id"] = t.id()
        ok("The contest was created.", "model" to s.contest(c, meId))
    }
    post("user/contests/{contest_id}") {
        val c = contest("contest_id"); allow(hosts(c), "Only the hosts can edit this contest.")
        if (form.containsKey("cohost_id")) {
            allow(c.int("user_id") == meId, "Only the owner can choose the co-host.")
            c["cohost_id"] = int("cohost_id")?.also { s.row("users", it) ?: notFound("User"); s.notify(it, meId, "contest", "${who()} made you co-host of ${c.str("name")}.", mapOf("contest" to c.id())) }
        }
        contestFields(this, c); s.touch(c)
        ok("The contest was saved.", "model" to s.contest(c, meId))
    }
    post("user/contests/{contestId}/rounds") {
        val c = contest(); allow(hosts(c), "Only the hosts can post rounds.")
        val rs = s.rounds(c.id())
        if (c.bool("closed")) invalid("This contest is closed.")
        if (rs.any { it.bool("active") }) invalid("Close the current round first.")
        if (c.int("rounds_count").orZero() in 1..rs.size) invalid("All ${rs.size} rounds were played.")
        val name = p("name")?.takeIf { it.isNotBlank() } ?: "Round ${rs.size + 1}"
        val pl = s.insert("playlists", j("user_id" to c.int("user_id"), "title" to "${c.str("name")}: $name", "description" to p("description").orEmpty(), "private" to false))
        val t = s.insert("threads", j("category_id" to c.int("category_id"), "user_id" to meId, "title" to name, "body" to p("description").orEmpty()))
        val r = s.insert("rounds", j("contest_id" to c.id(), "name" to name, "description" to p("description").orEmpty(), "active" to true, "round_number" to rs.size + 1,
            "playlist_id" to pl.id(), "thread_id" to t.id(), "cover" to (s.save(files["cover"], "cover") ?: s.image(int("media_id")))))
        s.where("participants", "contest_id", c.id()).filter { it.bool("active") }.forEach { s.notify(it.int("user_id"), meId, "contest", "$name of ${c.str("name")} has started.", mapOf("contest" to c.id())) }
        ok("The round was posted.", "model" to s.round(r, meId))
    }
    fun closeRound(r: J) {
        r["active"] = false; r["ended_at"] = s.now()
        s.where("participants", "contest_id", r.int("contest_id")).filter { p -> p.bool("active") && s.all("submissions").none { it.int("round_id") == r.id() && it.int("user_id") == p.int("user_id") } }
            .forEach { it["active"] = false; it["exited_round"] = r.id().toString() }
    }
    post("user/rounds/{roundId}/close") {
        val r = s.row("rounds", vi("roundId")) ?: notFound("Round"); val c = s.row("contests", r.int("contest_id"))!!
        allow(hosts(c), "Only the hosts can close rounds.")
        if (!r.bool("active")) invalid("This round is already closed.")
        closeRound(r); ok("${r.str("name")} was closed.")
    }
    post("user/contests/{contestId}/close") {
        val c = contest(); allow(hosts(c), "Only the hosts can close this contest.")
        s.rounds(c.id()).filter { it.bool("active") }.forEach { closeRound(it) }
        c["closed"] = true; s.touch(c); ok("The contest was closed.")
    }
    post("contests/{contestId}/join") {
        val c = contest()
        if (s.contestStatus(c) != 1) invalid("This contest is not taking entries now.")
        if (hosts(c)) invalid("Hosts cannot join their own contest.")
        if (s.participant(c.id(), meId) != null) invalid("You already joined this contest.")
        if (c.bool("submit_recording")) {
            val r = s.row("recordings", int("recording_id") ?: invalid("This contest asks for a recording to join."))?.takeIf { it.int("user_id") == meId } ?: notFound("Recording")
            if (s.all("invites").any { it.str("item_type") == "contest" && it.int("item_id") == c.id() && it.int("inviter_id") == meId && it.el("accepted") == null }) invalid("Your audition is waiting for the hosts.")
            val i = s.insert("invites", j("inviter_id" to meId, "invited_id" to c.int("user_id"), "item_type" to "contest", "item_id" to c.id(), "recording_id" to r.id()))
            s.notify(c.int("user_id"), meId, "candidacy", "${who()} auditioned for ${c.str("name")}.", mapOf("candidacy" to i.id(), "contest" to c.id(), "recording" to r.id()))
            ok("Your audition was sent to the hosts.")
        } else {
            s.insert("participants", j("contest_id" to c.id(), "user_id" to meId, "active" to true))
            s.notify(c.int("user_id"), meId, "contest", "${who()} joined ${c.str("name")}.", mapOf("contest" to c.id()))
            ok("You joined the contest.")
        }
    }
    post("user/contests/{contestId}/submit") {
        val r = s.row("recordings", int("recording_id")) ?: invalid("Pick a recording to submit.")
        submitTo(v("contestId"), r); ok("Your recording was submitted.")
    }
    post("contests/{contestId}") {
        val r = s.row("recordings", int("recording_id")) ?: invalid("Pick a recording to submit.")
        submitTo(v("contestId"), r)
        songPage(s.where("submissions", "contest_id", contest().id()).mapNotNull { s.row("recordings", it.int("recording_id")) }.mapNotNull { s.row("songs", it.int("song_id")) }.distinct())
    }

    // ---- shop ----
    fun cat(p: J?) = s.all("categories").firstOrNull { it.str("slug") == p?.str("category") }
    get("shop/categories", auth = false) { page(s.all("categories"), null) { s.category(it) } }
    get("shop/categories/distribute") {
        page(s.where("inventory", "user_id", meId).filter { it.int("quantity").orZero() > 0 }, null) {
            // One row serves both readers of this address: a product with the owner's details, and
            // {product_id, quantity, product}; quantity is the number owned.
            val p = s.product(s.row("products", it.int("product_id")))!!
            p.deepCopy().also { o -> o["product_id"] = it.int("product_id").toString(); o["quantity"] = it.int("quantity"); o["product"] = p
                o["details"] = j("user_id" to meId, "product_id" to it.int("product_id"), "quantity" to it.int("quantity")) }
        }
    }
    get("shop/categories/{slug}", auth = false) { page(s.all("products").filter { it.str("category") == v("slug") }, null) { s.product(it) } }
    get("shop/categories/{slug}/products", auth = false) { page(s.all("products").filter { it.str("category") == v("slug") }, null) { j("success" to true, "message" to it.str("name")) } }
    get("shop/products/{product_id}", auth = false) { s.product(s.row("products", vi("product_id")) ?: notFound("Product"), withOptions = true) }
    get("shop/payment-methods", auth = false) { j("success" to true, "data" to listOf("credits")) }
    get("shop/processors/{processor}/token") {
        if (v("processor") != "credits") invalid("The ${v("processor")} processor cannot be used with this server.")
        j("success" to true, "token" to UUID.randomUUID().toString())
    }
    get("user/quote") {
        val p = s.row("products", int("product_id")) ?: notFound("Product"); val q = (int("quantity") ?: 1).coerceAtLeast(1)
        val item = p.int("amount").orZero() * q; val discount = (p.el("discount")?.asDouble ?: 0.0).toInt() * q
        j("tax" to 0, "item" to item, "fees" to 0, "discount" to discount, "total" to item - discount, "total_credits" to p.int("amount_in_credits")?.let { it * q })
    }
    post("shop/orders/charge") {
        val p = s.row("products", int("product_id")) ?: notFound("Product"); val q = (int("quantity") ?: 1).coerceAtLeast(1)
        val processor = need("processor")
        if (processor != "credits") fail(400, "Payments through $processor cannot be verified by this server; pay with credits.")
        val price = p.int("amount_in_credits") ?: invalid("${p.str("name")} cannot be bought with credits.")
        val recipient = int("recipient_id")?.let { s.row("users", it) ?: notFound("Recipient") }
        val to = recipient ?: me
        if (recipient != null && recipient.id() != meId) {
            if (cat(p)?.bool("canGiveToOthers") == false) invalid("${p.str("name")} cannot be given to others.")
            if (s.blocked(recipient.id(), meId)) fail(403, "This member has blocked you.", "BLOCKED")
        }
        val hasRecurring = s.all("subscriptions").any { it.int("recipient_id") == to.id() && it.el("canceled_at") == null && (it.str("ends_at") ?: "") > s.now() }
        if (p.el("with_recurring")?.asBoolean == false && hasRecurring) invalid("${to.str("screen_name")} already has an auto-renewing membership.")
        if (p.str("target") == "colors" && to.el("colors") != null) invalid("${to.str("screen_name")} already has a colored name.")
        val total = price * q
        if (me.int("credits").orZero() < total) invalid("You need $total credits; you have ${me.int("credits").orZero()}.")
        me["credits"] = me.int("credits").orZero() - total
        val recurring = bool("recurring") == true && p.obj("grants").int("gold_days") != null
        val anonymous = bool("anonymous") == true
        val o = s.insert("orders", j("user_id" to meId, "recipient_id" to to.id(), "product_id" to p.id(), "quantity" to q, "recurring" to recurring,
            "anonymous" to anonymous, "message" to p("message"), "processor" to processor, "total" to p.int("amount").orZero() * q, "total_credits" to total,
            "type" to cat(p)?.str("slug"), "currency_string" to p("currency_string")))
        if (p.obj("grants").bool("distributable") && recipient == null) {
            val inv = s.all("inventory").firstOrNull { it.int("user_id") == meId && it.int("product_id") == p.id() } ?: s.insert("inventory", j("user_id" to meId, "product_id" to p.id(), "quantity" to 0))
            inv["quantity"] = inv.int("quantity").orZero() + q
        } else {
            val (start, end) = s.grant(p, q, to)
            o["starts_at"] = start; o["ends_at"] = end
            if (recurring) o["subscription_id"] = s.insert("subscriptions", j("user_id" to meId, "recipient_id" to to.id(), "order_id" to o.id(), "name" to p.str("name"),
                "plan_id" to (p.str("google_product_id") ?: "plan-${p.id()}"), "type" to "plan", "starts_at" to start, "ends_at" to end, "product_id" to p.id())).id()
            if (to.id() != meId) s.notify(to.id(), meId, "gift", "${who(anonymous)} sent you ${p.str("name")}.", mapOf("user_model" to to.id(), "shop_product" to p.id()))
        }
        ok("Thank you for your order.", "model" to j("id" to o.id(), "user_id" to meId, "recipient_id" to to.id(), "type" to o.str("type"), "payment_id" to "credits-${o.id()}",
            "total" to o.int("total"), "created_at" to o.str("created_at"), "updated_at" to o.str("updated_at"), "products" to listOf(s.product(p))))
    }
    post("shop/orders/restore/google") { fail(400, "Google Play purchases cannot be verified by this server.") }
    post("user/distribute/{product_id}") {
        val p = s.row("products", vi("product_id")) ?: notFound("Product")
        val to = ints("recipients").map { s.row("users", it) ?: notFound("Recipient") }.ifEmpty { invalid("Pick at least one member.") }
        val q = (int("quantity") ?: 1).coerceAtLeast(1)
        val inv = s.all("inventory").firstOrNull { it.int("user_id") == meId && it.int("product_id") == p.id() }
        if (inv?.int("quantity").orZero() < q * to.size) invalid("You have ${inv?.int("quantity").orZero()} of ${p.str("name")} to give.")
        inv!!["quantity"] = inv.int("quantity")!! - q * to.size
        to.forEach { u ->
            s.grant(p, q, u)
            s.insert("orders", j("user_id" to meId, "recipient_id" to u.id(), "product_id" to p.id(), "quantity" to q, "anonymous" to bool("anonymous"),
                "message" to p("message"), "processor" to "gift", "total" to 0, "total_credits" to 0, "type" to cat(p)?.str("slug")))
            s.notify(u.id(), meId, "gift", "${who(bool("anonymous") == true)} sent you ${p.str("name")}.", mapOf("user_model" to u.id(), "shop_product" to p.id()))
        }
        ok("Your gifts were sent.")
    }
    post("users/{user_id}/snap") {
        val u = user(); val amount = int("amount") ?: invalid("The amount is required.")
        if (u.id() == meId) invalid("You cannot tip yourself.")
        if (s.blocked(u.id(), meId)) fail(403, "This member has blocked you.", "BLOCKED")
        if (amount <= 0 || me.int("credits").orZero() < amount) invalid("You need $amount credits; you have ${me.int("credits").orZero()}.")
        me["credits"] = me.int("credits").orZero() - amount
        u["credits"] = u.int("credits").orZero() + amount; u["snap_received"] = u.int("snap_received").orZero() + amount
        s.insert("tips", j("user_id" to meId, "recipient_id" to u.id(), "amount" to amount, "message" to p("message"), "anonymous" to bool("anonymous")))
        s.notify(u.id(), meId, "tip", "${who(bool("anonymous") == true)} tipped you $amount credits.${p("message")?.takeIf { it.isNotBlank() }?.let { " \"$it\"" } ?: ""}", mapOf("user" to meId.takeIf { bool("anonymous") != true }, "user_model" to u.id()))
        ok("You tipped ${u.str("screen_name")} $amount credits.")
    }

    // ---- payments and subscriptions ----
    fun subStatus(sub: J) = when { sub.el("canceled_at") != null -> 2; (sub.str("ends_at") ?: "") <= s.now() -> 3; else -> 1 }
    fun subJ(sub: J?): J? = sub?.let { j("id" to it.id().toString(), "user_id" to it.int("user_id").toString(), "recipient_id" to it.int("recipient_id").toString(),
        "payer_id" to it.int("user_id").toString(), "name" to it.str("name"), "type" to it.str("type"), "order_id" to it.int("order_id").toString(), "plan_id" to it.str("plan_id"),
        "paid" to true, "starts_at" to it.str("starts_at"), "ends_at" to it.str("ends_at"), "canceled_at" to it.str("canceled_at"),
        "created_at" to it.str("created_at"), "updated_at" to it.str("updated_at"), "status" to subStatus(it)) }
    fun orderJ(o: J, v: Int?): J = j("id" to o.id().toString(), "user_id" to o.int("user_id"), "recipient_id" to o.int("recipient_id").toString(), "type" to o.str("type"),
        "payment_id" to "credits-${o.id()}", "recurring" to o.bool("recurring"), "tax" to 0, "fee" to 0, "total" to o.int("total"), "total_credits" to o.int("total_credits"),
        "anonymous" to o.bool("anonymous"), "message" to o.str("message"), "subscription_id" to o.int("subscription_id")?.toString(), "charge_id" to "ch-${o.id()}",
        "processor" to o.str("processor"), "refunded_at" to o.str("refunded_at"), "created_at" to o.str("created_at"), "updated_at" to o.str("updated_at"),
        "properties" to j("currency_string" to o.str("currency_string")), "products" to listOf(s.product(s.row("products", o.int("product_id")))),
        "recipient" to s.user(s.row("users", o.int("recipient_id")), v),
        "payment" to j("id" to o.id().toString(), "payer_id" to o.int("user_id").toString(), "order_id" to o.id().toString(), "amount" to o.int("total").toString(),
            "paid" to true, "date_paid" to o.str("created_at"), "executed" to true, "date_executed" to o.str("created_at"), "charge_id" to "ch-${o.id()}"))
    fun payment(o: J, v: Int?): J {
        val sub = s.row("subscriptions", o.int("subscription_id"))
        val hidePayer = o.bool("anonymous") && o.int("user_id") != v
        return j("payer" to if (hidePayer) null else s.user(s.row("users", o.int("user_id")), v), "recipient" to s.user(s.row("users", o.int("recipient_id")), v),
            "product" to s.product(s.row("products", o.int("product_id"))), "order" to orderJ(o, v), "starts_at" to o.str("starts_at"), "ends_at" to o.str("ends_at"),
            "quantity" to o.int("quantity"), "recurring" to o.bool("recurring"), "anonymous" to o.bool("anonymous"), "type" to o.str("type"),
            "status" to (sub?.let { subStatus(it) } ?: if ((o.str("ends_at") ?: "9") > s.now()) 1 else 3), "subscription" to subJ(sub),
            "charge" to j("id" to "ch-${o.id()}", "order_id" to o.id().toString(), "amount" to o.int("total").toString(), "paid" to true, "charge_id" to "ch-${o.id()}",
                "date_paid" to o.str("created_at"), "refunded_at" to o.str("refunded_at"), "created_at" to o.str("created_at")))
    }
    fun payments(r: Req, f: (J) -> Boolean) = r.page(s.all("orders").filter(f), NEWEST) { payment(it, r.meId) }
    get("user/orders") { payments(this) { it.int("user_id") == meId } }
    get("user/orders/refunds") { payments(this) { it.int("user_id") == meId && it.el("refunded_at") != null } }
    get("user/orders/memberships") { payments(this) { it.int("user_id") == meId && it.str("type") == "plan" && !it.bool("recurring") } }
    get("user/orders/memberships/received") { payments(this) { it.int("recipient_id") == meId && it.int("user_id") != meId && it.str("type") == "plan" && !it.bool("recurring") } }
    get("user/subscriptions") { payments(this) { it.int("user_id") == meId && it.bool("recurring") } }
    get("user/subscriptions/received") { payments(this) { it.int("recipient_id") == meId && it.int("user_id") != meId && it.bool("recurring") } }
    fun sub(r: Req): J = with(r) { s.row("subscriptions", v("subscriptionId").toIntOrNull())?.takeIf { it.int("user_id") == meId || it.int("recipient_id") == meId } ?: notFound("Subscription") }
    get("user/subscriptions/{subscriptionId}") {
        val sub = sub(this); val o = s.row("orders", sub.int("order_id"))
        subJ(sub)!!.also { it["order"] = o?.let { orderJ(it, meId) }; it["recipient"] = s.user(s.row("users", sub.int("recipient_id")), meId); it["user"] = s.user(s.row("users", sub.int("user_id")), meId) }
    }
    get("user/subscriptions/{subscriptionId}/history") {
        val sub = sub(this)
        page(s.all("orders").filter { it.int("subscription_id") == sub.id() }, NEWEST) { o ->
            j("id" to o.id().toString(), "payer_id" to o.int("user_id").toString(), "order_id" to o.id(), "amount" to o.int("total").toString(), "paid" to true,
                "date_paid" to o.str("created_at"), "executed" to true, "date_executed" to o.str("created_at"), "created_at" to o.str("created_at"),
                "updated_at" to o.str("updated_at"), "subscription_id" to sub.id().toString(), "charge_id" to "ch-${o.id()}", "order" to orderJ(o, meId))
        }
    }
    delete("user/subscriptions/{subscriptionId}") {
        val sub = sub(this); allow(sub.int("user_id") == meId, "Only the payer can cancel this subscription.")
        if (sub.el("canceled_at") != null) invalid("This subscription was already canceled.")
        sub["canceled_at"] = s.now(); ok("The subscription was canceled; it stays active until ${sub.str("ends_at")}.")
    }
    delete("user/subscribe") {
        s.all("subscriptions").filter { it.int("user_id") == meId && it.el("canceled_at") == null }.forEach { it["canceled_at"] = s.now() }
        ok("Your subscriptions were canceled.")
    }

    // ---- reports, message boards, announcements ----
    get("{branch}/report/reasons", auth = false) {
        s.all("report_reasons").filter { r -> r.strs("branches").let { it.isEmpty() || v("branch") in it } }
            .map { j("label" to it.str("label"), "value" to it.str("value"), "options" to it.el("options")) }
    }
    post("{branch}/{item_id}/report") {
        val table = mapOf("users" to "users", "recordings" to "recordings", "songs" to "songs", "playlists" to "playlists", "contests" to "contests",
            "inner-circles" to "circles", "message-board" to "threads", "threads" to "threads")[v("branch")]
        if (table != null) s.row(table, vi("item_id")) ?: notFound("Item")
        s.insert("reports", j("user_id" to meId, "branch" to v("branch"), "item_id" to vi("item_id"), "reason" to need("reason"), "message" to p("message")))
        ok("Thank you, the report was sent.")
    }
    get("message-board/categories/{category_id}/threads", auth = false) { page(s.where("threads", "category_id", vi("category_id")), NEWEST) { s.thread(it, meId) } }
    get("announcements", auth = false) {
        page(s.all("threads").filter { it.bool("announcement") }, NEWEST) { t -> s.thread(t, meId)!!.also { it["user"] = null; it["last_updated_by"] = null } }
    }
}

/** make_category / make_playlist of an inner circle: its message-board category and its playlist. */
private fun StubServer.extras(r: Req, c: J) = with(r) {
    if (bool("make_category") == true && c.int("category_id") == null) c["category_id"] = store.insert("mbcats", j("title" to c.str("title"), "circle_id" to c.id())).id()
    if (bool("make_playlist") == true && c.int("playlist_id") == null)
        c["playlist_id"] = store.insert("playlists", j("user_id" to c.int("user_id"), "title" to c.str("title"), "description" to c.str("description"), "private" to true, "inner_circle_id" to c.id())).id()
}

/** The fields of user/contests (create and edit). */
private fun StubServer.contestFields(r: Req, c: J) = with(r) {
    listOf("name", "description", "criteria", "rules", "prize").forEach { k -> p(k)?.let { c[k] = it } }
    p("start_at")?.let { c["start_at"] = store.parseDate(it) ?: invalid("The start date is not a date.") }
    listOf("multiple_submissions", "new_recordings_only", "submit_recording").forEach { k -> bool(k)?.let { c[k] = it } }
    listOf("min_users", "rounds_count", "rounds_length").forEach { k -> int(k)?.let { c[k] = it } }
    ints("cited").firstOrNull()?.let { c["cohost_id"] = it }
    (store.save(files["cover"], "cover") ?: store.image(int("media_id")))?.let { c["cover"] = it }
}
