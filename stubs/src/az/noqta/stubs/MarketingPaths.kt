package az.noqta.stubs

// Stands in for the back end's marketing section: promo codes (the list answers each save and
// delete), gift cards and their moves, guests' deposit accounts, an order's part paid by gift card,
// from the account or by bonus, mailings to the consenting guests of a segment, the guest CRM's
// card, search, edits, visits, export and forgetting, and the loyalty card that panel/desktop-info shows.

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** How many e-mails one mailing may carry. */
private const val MAX_EMAIL = 1000
/** How many codes one promo batch may have. */
private const val MAX_BATCH = 1000

/** A field sent as `k[]` (a list) or as comma-separated text, as its texts. */
internal fun list(v: Any?): List<String> = when (v) {
    is List<*> -> v.map { it.toString() }
    null -> emptyList()
    else -> v.toString().split(',').map { it.trim() }.filter { it.isNotEmpty() }
}

internal fun StubStore.marketingPaths() {
    val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    fun now() = LocalDateTime.now(BAKU).format(time)
    fun num(v: Any?) = v?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
    fun int(v: Any?) = v?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    fun digits(v: Any?) = v?.toString().orEmpty().filter(Char::isDigit).takeLast(9)
    fun branch(c: Call) = (c.p["branch_id"] ?: c.who?.branchId)?.toString()
    // An owner's token names no branch: without branch_id they are answered over all their branches.
    fun mine(res: String, c: Call) = all(res).filter { r ->
        r["branch_id"] == null || branch(c)?.let { r["branch_id"].toString() == it } ?: (c.who?.role == "owner")
    }
    fun boss(c: Call) = c.who?.role != "employee" || c.who.staffRole == "manager"

    // ── promo codes ──
    on["panel/promo-save"] = { c -> (generic(c) as Rec).putIfAbsent("active", "1"); mine("promo", c) }
    on["panel/promo/delete"] = { c ->
        if (!all("promo").removeIf { it["id"].toString() == c.s("promo_id") }) notFound()
        mine("promo", c)
    }
    // A batch of one-time codes on the same terms: the prefix and a random tail no stored code has.
    on["panel/promo-generate"] = { c ->
        val n = int(c.p["count"]).takeIf { it in 1..MAX_BATCH } ?: throw StubError("From 1 to $MAX_BATCH codes", "bad_count")
        val batch = "B" + (all("promo").mapNotNull { it["batch"] }.distinct().size + 1)
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val rnd = java.security.SecureRandom()
        val codes = generateSequence { c.s("prefix").uppercase() + (1..6).map { abc[rnd.nextInt(abc.length)] }.joinToString("") }
            .filter { code -> all("promo").none { it["code"] == code } }.distinct().take(n).toList()
        codes.forEach { add("promo", c.p - "count" - "prefix" + mapOf("code" to it, "batch" to batch, "active" to "1", "branch_id" to branch(c))) }
        mapOf("batch" to batch, "codes" to codes)
    }
    on["panel/promo/delete-batch"] = { c -> all("promo").removeIf { it["batch"] == c.s("batch_id") }; mine("promo", c) }

    // ── gift cards ──
    fun giftView(g: Rec): Map<String, Any?> = g + ("status" to when {
        g["void"] == true -> "void"
        num(g["balance"]) <= 0.0 -> "used"
        g["expires"].toString().let { it.isNotBlank() && it < LocalDate.now(BAKU).toString() } -> "expired"
        else -> "active"
    })
    fun gift(c: Call): Rec = find("giftcard", c.p["id"]) ?: notFound()
    fun move(g: Rec, kind: String, amount: Double, c: Call) =
        add("giftcard-move", mapOf("card_id" to g["id"], "kind" to kind, "amount" to r2(amount), "at" to now(), "by" to c.who?.name))
    on["panel/giftcard-issue"] = { c ->
        val n = num(c.p["nominal"]).takeIf { it > 0 } ?: throw StubError("Enter the card's value", "bad_nominal")
        val g = add("giftcard", mapOf(
            "branch_id" to branch(c), "nominal" to n, "balance" to n, "sold_method" to c.s("method"), "expires" to c.s("expires"),
            "recipient" to c.s("recipient"), "message" to c.s("message"), "buyer_name" to c.s("buyer_name"),
            "buyer_phone" to c.s("buyer_phone"), "created" to now(),
        ))
        g["code"] = "GC-%05d".format(g["id"])
        g["url"] = stub.url + "gift/" + g["code"]
        move(g, "issue", n, c)
        giftView(g)
    }
    on["panel/giftcard-list"] = { c ->
        val q = c.s("q").lowercase()
        val cards = mine("giftcard", c).map(::giftView)
        fun sum(f: (Map<String, Any?>) -> Boolean, v: (Map<String, Any?>) -> Double) = r2(cards.filter(f).sumOf(v))
        mapOf(
            "cards" to cards.filter { g -> q.isEmpty() || listOf("code", "recipient", "buyer_name", "buyer_phone").any { g[it].toString().lowercase().contains(q) } }.reversed(),
            "can_void" to boss(c),
            "totals" to mapOf(
                "sold" to sum({ it["sold_method"] != "free" }) { num(it["nominal"]) },
                "free" to sum({ it["sold_method"] == "free" }) { num(it["nominal"]) },
                "redeemed" to sum({ it["status"] != "void" }) { num(it["nominal"]) - num(it["balance"]) },
                "owed" to sum({ it["status"] == "active" }) { num(it["balance"]) },
                "expired" to sum({ it["status"] == "expired" }) { num(it["balance"]) },
            ),
        )
    }
    on["panel/giftcard-void"] = { c ->
        val g = gift(c)
        if (g["void"] == true) throw StubError("The card is already void", "void")
        move(g, "void", -num(g["balance"]), c)
        g["void"] = true; g["balance"] = 0.0
        giftView(g)
    }
    on["panel/giftcard-moves"] = { c -> mapOf("moves" to all("giftcard-move").filter { it["card_id"].toString() == gift(c)["id"].toString() }) }
    // The card a payment names by its code; an unknown, void, spent or expired one is refused with its reason.
    fun usable(c: Call): Rec {
        val g = mine("giftcard", c).firstOrNull { c.s("code").isNotBlank() && it["code"].toString().equals(c.s("code").trim(), true) }
            ?: throw StubError("No such gift card", "not_found")
        when (giftView(g)["status"]) {
            "void" -> throw StubError("The card is void", "void")
            "used" -> throw StubError("The card is spent", "used")
            "expired" -> throw StubError("The card has expired", "expired")
        }
        return g
    }
    on["panel/giftcard-check"] = { c -> giftView(usable(c)) }

    // ── guests' deposit accounts ──
    fun guest(id: Any?): Rec = find("guest", id) ?: notFound()
    fun byPhone(phone: Any?): Rec? = all("guest").firstOrNull { digits(phone).isNotEmpty() && digits(it["phone"]) == digits(phone) }
    fun accView(g: Rec) = mapOf(
        "id" to g["id"], "name" to g["name"], "phone" to g["phone"], "acc_balance" to r2(num(g["acc_balance"])),
        "acc_limit" to r2(num(g["acc_limit"])), "available" to r2(num(g["acc_balance"]) + num(g["acc_limit"])),
    )
    // Puts [amount] on the guest's deposit (less when negative) with a move in its history.
    fun accMove(g: Rec, branchId: Any?, amount: Double, title: String, c: Call, note: String = "") {
        g["acc_balance"] = r2(num(g["acc_balance"]) + amount)
        add("guest-account-move", mapOf(
            "guest_id" to g["id"], "branch_id" to branchId, "amount" to amount, "title" to title,
            "note" to note, "created_at" to now(), "created_by" to c.who?.name,
        ))
    }
    on["panel/guest-accounts"] = { c ->
        if (c.s("phone").isNotBlank())
            mapOf("guest" to (byPhone(c.p["phone"])?.let(::accView) ?: emptyMap()))
        else {
            val open = all("guest").filter { "acc_balance" in it || "acc_limit" in it }.map(::accView)
            mapOf(
                "guests" to open, "can_topup" to boss(c), "can_limit" to boss(c), "modules_enabled" to true, "unlimited_credit" to false,
                "debt" to r2(open.sumOf { -minOf(0.0, it["acc_balance"] as Double) }),
                "held" to r2(open.sumOf { maxOf(0.0, it["acc_balance"] as Double) }),
                "salesmen" to mine("employee", c).map { mapOf("id" to it["id"], "name" to it["name"]) },
            )
        }
    }
    on["panel/guest-account-topup"] = { c ->
        val g = guest(c.p["guest_id"])
        val amount = num(c.p["amount"]).takeIf { it > 0 } ?: throw StubError("Enter the amount", "bad_amount")
        accMove(g, branch(c), amount, "topup · ${c.s("method")}", c, c.s("note"))
        mapOf("guest" to accView(g))
    }
    on["panel/guest-account-limit"] = { c -> guest(c.p["guest_id"]).let { g -> g["acc_limit"] = num(c.p["limit"]); mapOf("guest" to accView(g)) } }
    on["panel/guest-account-moves"] = { c -> mapOf("moves" to all("guest-account-move").filter { it["guest_id"].toString() == c.s("guest_id") }.reversed()) }

    // ── paying from a guest's account or bonus, and by gift card ──
    fun payer(c: Call): Rec = find("guest", c.p["guest_id"]) ?: byPhone(c.p["phone"]) ?: throw StubError("Guest not found", "not_found")
    fun owes(o: Rec) = r2(n(o["total"]) - n(o["paid_amount"]))
    // The points pay up to their worth and the card's percent of what the order still owes.
    fun bonus(g: Rec, o: Rec) = cardBonus()?.let { b ->
        b + mapOf("enabled" to true, "max_amount" to r2(minOf(num(g["points"]) * n(b["value"]), owes(o) * n(b["max_pct"]) / 100)))
    } ?: mapOf("enabled" to false)
    on["panel/guest-pay-info"] = { c ->
        val (o, g) = order(c) to payer(c)
        accView(g) + mapOf("points" to r2(num(g["points"])), "bonus" to bonus(g, o), "remaining" to owes(o))
    }
    // A part paid by gift card, from the account or by bonus draws on it once the part is taken; more than it holds is refused.
    val payPart = on.getValue("panel/order-pay-part")
    on["panel/order-pay-part"] = { c ->
        val (o, m) = order(c) to c.s("method")
        val amount = r2(num(c.p["amount"]))
        fun most(v: Double) { if (amount > v + 0.005) throw StubError("At most ${r2(v)} can be paid so", "bad_amount") }
        val card = if (m == "cert") usable(c).also { most(num(it["balance"])) } else null
        val g = if (m == "account" || m == "bonus") payer(c) else null
        val b = g?.let { bonus(it, o) }
        if (m == "account") most(num(accView(g!!)["available"]))
        if (m == "bonus") most(n(b!!["max_amount"]))
        payPart(c).also {
            card?.let { k -> k["balance"] = r2(num(k["balance"]) - amount); move(k, "redeem", -amount, c)["order_id"] = o["id"] }
            if (m == "account") accMove(g!!, o["branch_id"], -amount, "order #${o["id"]}", c)
            if (m == "bonus") g!!["points"] = r2(num(g["points"]) - amount / n(b!!["value"]))
            // The part keeps what it drew from, so that cancelling it gives it back.
            @Suppress("UNCHECKED_CAST") (o["pay_parts"] as List<Rec>).last().putAll(mapOf("card_id" to card?.get("id"), "guest_id" to g?.get("id"),
                "points" to b?.takeIf { m == "bonus" }?.let { amount / n(it["value"]) }))
        }
    }
    // Cancelling the parts gives back what each drew: the card's balance (a move in its history), the deposit (an account move), the points.
    val cancelParts = on.getValue("panel/order-pay-parts-cancel")
    on["panel/order-pay-parts-cancel"] = { c ->
        val o = order(c)
        @Suppress("UNCHECKED_CAST") for (p in (o["pay_parts"] as? List<Rec>).orEmpty()) {
            val amount = n(p["amount"])
            find("giftcard", p["card_id"])?.let { k -> k["balance"] = r2(num(k["balance"]) + amount); move(k, "refund", amount, c)["order_id"] = o["id"] }
            val g = find("guest", p["guest_id"]) ?: continue
            if (p["method"] == "account") accMove(g, o["branch_id"], amount, "order #${o["id"]} · cancel", c)
            if (p["method"] == "bonus") g["points"] = r2(num(g["points"]) + n(p["points"]))
        }
        cancelParts(c)
    }

    // ── mailings ──
    fun inSegment(g: Rec, seg: String) = when {
        seg == "all" || seg.isBlank() -> true
        seg.startsWith("tag:") -> seg.removePrefix("tag:") in list(g["tags"])
        seg.startsWith("group:") -> g["group_name"].toString() == seg.removePrefix("group:")
        else -> seg in list(g["segments"])
    }
    fun reach(g: Rec, channel: String) = g["mkt_ok"].toString() == "1" &&
        (if (channel == "email") g["email"].toString().contains('@') else !g["pass_serial"]?.toString().isNullOrBlank())
    fun audience(c: Call) = mine("guest", c).filter { inSegment(it, c.s("segment")) && reach(it, c.s("channel")) }
    on["panel/campaign-info"] = { c ->
        val guests = mine("guest", c)
        mapOf(
            "total" to guests.size, "consent" to guests.count { it["mkt_ok"].toString() == "1" }, "audience" to audience(c).size,
            "max_email" to MAX_EMAIL, "can_send" to boss(c), "history" to mine("campaign", c).reversed(), "levels" to emptyList<String>(),
            "groups" to guests.mapNotNull { it["group_name"]?.toString()?.ifBlank { null } }.distinct(),
            "tags" to guests.flatMap { list(it["tags"]) }.distinct(),
        )
    }
    on["panel/campaign-send"] = { c ->
        if (c.s("body").isBlank()) throw StubError("Write the message", "need_text")
        val n = audience(c).size.let { if (c.s("channel") == "email") minOf(it, MAX_EMAIL) else it }
        add("campaign", mapOf(
            "branch_id" to branch(c), "channel" to c.s("channel"), "segment" to c.s("segment"), "subject" to c.s("subject"),
            "body" to c.s("body"), "audience" to n, "sent" to n, "failed" to 0, "by" to c.who?.name, "at" to now(),
        ))
        mapOf("ok" to n, "failed" to 0)
    }

    // ── the guest CRM: a guest's card, its edits, visits, export and forgetting ──
    fun cardView(g: Rec, c: Call): Map<String, Any?> {
        val visits = int(g["visit_count"])
        return g + mapOf(
            "tags" to list(g["tags"]), "group" to g["group_name"], "can_edit" to boss(c), "visits" to visits,
            "total_spent" to num(g["total_spent"]), "avg_check" to if (visits > 0) r2(num(g["total_spent"]) / visits) else 0.0,
            "points" to num(g["points"]), "acc_balance" to num(g["acc_balance"]),
            "consent" to mapOf("ok" to (g["mkt_ok"].toString() == "1"), "at" to g["mkt_at"], "src" to "staff"),
        )
    }
    on["panel/guest-card"] = { c -> cardView(guest(c.p["id"]), c) }
    // A search by name or by phone digits.
    on["panel/guest-search"] = { c ->
        val q = c.s("q").trim().lowercase()
        mapOf("guests" to mine("guest", c).filter { g ->
            q.isNotEmpty() && (g["name"].toString().lowercase().contains(q) || (digits(q).isNotEmpty() && digits(g["phone"]).contains(digits(q))))
        }.map { cardView(it, c) })
    }
    on["panel/guest-save"] = { c ->
        val g = find("guest", c.p["id"]) ?: add("guest", mapOf("branch_id" to branch(c), "created" to now()))
        g.putAll(c.p - "id" - "tags")
        if ("tags" in c.p) g["tags"] = list(c.p["tags"])
        if (c.s("mkt_ok") == "1" && g["mkt_at"] == null) g["mkt_at"] = now()
        cardView(g, c)
    }
    on["panel/guest-update"] = { c ->
        val g = guest(c.p["id"])
        g.putAll(c.p - "id" - "visit_count" - "total_spent" - "stamps" - "points")
        g["visit_count"] = int(c.p["visit_count"] ?: g["visit_count"]); g["stamps"] = int(c.p["stamps"] ?: g["stamps"])
        g["total_spent"] = num(c.p["total_spent"] ?: g["total_spent"]); g["points"] = num(c.p["points"] ?: g["points"])
        g
    }
    on["panel/guest-visits"] = { c ->
        val g = guest(c.p["guest_id"])
        all("order").filter { digits(it["phone"]).isNotEmpty() && digits(it["phone"]) == digits(g["phone"]) }.map {
            mapOf("id" to it["id"], "at" to it["created"], "branch" to find("branch", it["branch_id"])?.get("title"), "amount" to num(it["total"]))
        }
    }
    on["panel/guest-export"] = { c -> com.google.gson.Gson().toJson(cardView(guest(c.p["id"]), c)).toByteArray() }
    on["panel/guest-forget"] = { c ->
        if (c.s("confirm") != "FORGET") throw StubError("Type FORGET to confirm", "need_confirm")
        val g = guest(c.p["id"])
        g.keys.retainAll(setOf("id", "branch_id", "visit_count", "total_spent", "created"))
        g["forgotten"] = true
        null
    }

    // ── the loyalty card, as panel/desktop-info shows it ──
    fun cardView(k: Rec): Map<String, Any?> {
        val names = list(k["lvl_name"])
        return k + mapOf(
            "types" to list(k["types"]).joinToString(","),
            "levels" to names.indices.map { i -> mapOf("name" to names[i], "from" to num(list(k["lvl_from"]).getOrNull(i)), "pct" to num(list(k["lvl_pct"]).getOrNull(i))) },
            "expiry_months" to (k["pts_expiry_months"] ?: k["expiry_months"]),
        )
    }
    on["panel/desktop-info"]?.let { base ->
        @Suppress("UNCHECKED_CAST")
        on["panel/desktop-info"] = { c -> (base(c) as Map<String, Any?>) + ("loyalty_card" to (all("loyalty-card").lastOrNull()?.let(::cardView) ?: emptyMap<String, Any?>())) }
    }
}

/** The loyalty card's points as money (with a bonus or cashback card): a point's worth and the percent of an order they may pay; null without. */
internal fun StubStore.cardBonus(): Map<String, Any?>? {
    val k = all("loyalty-card").lastOrNull() ?: return null
    val kind = list(k["types"]).let { if ("cashback" in it) "cashback" else if ("bonus" in it) "bonus" else return null }
    // Cashback is kept as money, a point to the manat.
    return mapOf("kind" to kind, "value" to if (kind == "cashback") 1.0 else n(k["pts_value"]).takeIf { it > 0 } ?: 1.0,
        "max_pct" to (k["pts_max_pct"]?.toString()?.ifBlank { null }?.let(::n) ?: 50.0))
}
