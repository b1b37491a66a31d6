package az.noqta.stubs

// Stands in for the back end's paying paths beside the plain parts: a promo code, a loyalty card's
// discount and reward on an order, debt guests and an order put on one's debt, the staff meal
// (the caller's daily limit, what goes to the employee's debt) and the online pay link with its
// status. An order read (order-get, order-list) and the discount's answer say whether debt and online
// payment are on for the caller, whose debt it is, the loyalty card's question while it has no card and whether its points pay.

import java.time.LocalDate
import java.time.LocalDateTime

internal fun StubStore.payPaths() {
    fun int(v: Any?): Int = v?.toString()?.toDoubleOrNull()?.toInt() ?: 0
    fun now() = LocalDateTime.now(BAKU).format(AT)
    fun branch(c: Call, o: Map<String, Any?>? = null) = (o?.get("branch_id") ?: c.p["branch_id"]?.toString()?.ifBlank { null } ?: c.who?.branchId)?.toString().orEmpty()
    @Suppress("UNCHECKED_CAST") fun items(o: Rec) = o.getOrPut("items") { ArrayList<Rec>() } as MutableList<Rec>
    fun sub(o: Rec) = r2(items(o).sumOf { n(it["price"]) * int(it["qty"]) })
    /** Puts a discount of [kind] ("pct" or "amount") and [value] on the order's lines; the figures follow as the order's discount path gives them. */
    fun discount(o: Rec, kind: String, value: Double) {
        o.putAll(mapOf("disc_kind" to kind, "disc_value" to value))
        figure(o)
    }

    // ── what an order read adds for the caller ──
    fun debtGuest(id: Any?) = find("debt-guest", id)
    fun canDebt(c: Call) = c.who?.staffRole?.let { r -> all("role").firstOrNull { it["code"] == r } }
        ?.let { role -> (role["perms"] as? List<*>)?.contains("debt") == true } ?: true
    fun online(b: String) = all("payment-config").lastOrNull { it["branch_id"].toString() == b }
        ?.let { it["enabled"].toString() == "1" && it["terminal"].toString().isNotBlank() } == true
    // The loyalty card's question before paying, while the unpaid order has no card.
    fun stampAsk(o: Map<String, Any?>) = all("loyalty-card").lastOrNull()?.get("stamp_ask")?.toString()?.ifBlank { null }
        ?.takeIf { o["card_serial"] == null && o["serial"] == null && o["payment_status"] == "unpaid" }
    @Suppress("UNCHECKED_CAST") fun view(o: Any?, c: Call): Any? = (o as? Map<String, Any?>)?.let {
        val bonus = cardBonus()
        it + mapOf("can_debt" to canDebt(c), "debt_guest" to debtGuest(it["debt_guest_id"]), "online_pay_available" to online(branch(c, it)),
            "stamp_ask" to stampAsk(it), "pay_bonus" to (bonus != null), "pay_bonus_kind" to bonus?.get("kind"))
    } ?: o
    // The discount's answer replaces the order on screen, so it is the same view.
    for (p in listOf("panel/order-get", "panel/order-list", "panel/order-discount")) {
        val base = on[p]
        on[p] = { c -> (base?.invoke(c) ?: generic(c)).let { r -> if (r is List<*>) r.map { view(it, c) } else view(r, c) } }
    }

    // ── promo code ──
    on["panel/order-promo"] = { c ->
        val o = order(c)
        val code = c.s("code").trim().ifBlank { throw StubError("Enter the code", "need_code") }
        val today = LocalDate.now(BAKU).toString()
        val p = all("promo").firstOrNull { it["code"].toString().equals(code, true) && (it["branch_id"] == null || it["branch_id"].toString() == branch(c, o)) }
            ?.takeIf { it["active"].toString() == "1" } ?: throw StubError("No such promo code", "bad_code")
        if (p["date_from"].toString().let { it.isNotBlank() && it != "null" && today < it } || p["date_to"].toString().let { it.isNotBlank() && it != "null" && today > it })
            throw StubError("The promo code is not valid today", "expired")
        if (int(p["max_uses"]) > 0 && int(p["uses"]) >= int(p["max_uses"])) throw StubError("The promo code is used up", "used_up")
        if (sub(o) < n(p["min_sum"])) throw StubError("The order is below the code's minimum of ${n(p["min_sum"])}", "min_sum")
        discount(o, p["kind"]?.toString()?.ifBlank { null } ?: "pct", n(p["value"]))
        o["promo_code"] = p["code"]
        p["uses"] = int(p["uses"]) + 1
        p["discount_given"] = r2(n(p["discount_given"]) + n(o["discount"]))
        view(o, c)
    }

    // ── loyalty card on an order ──
    fun guest(c: Call): Rec = all("guest").firstOrNull { c.s("serial").isNotBlank() && it["serial"].toString() == c.s("serial") }
        ?: throw StubError("Card not found", "not_found")
    on["panel/order-card-discount"] = { c ->
        val o = order(c)
        val g = guest(c)
        val level = cardLevel(g) ?: throw StubError("This card gives no discount", "no_discount")
        discount(o, "pct", n(level["pct"]))
        o["card_serial"] = g["serial"]
        mapOf("title" to "${level["name"]} · ${n(level["pct"])}%", "order" to view(o, c))
    }
    val redeem = on.getValue("panel/loyalty-reward-redeem")
    on["panel/order-reward-redeem"] = { c ->
        val o = order(c)
        @Suppress("UNCHECKED_CAST") val g = redeem(c) as Map<String, Any?>
        o["card_serial"] = g["serial"]
        @Suppress("UNCHECKED_CAST") (o.getOrPut("rewards") { ArrayList<Any?>() } as MutableList<Any?>) += g["reward"]
        g + ("title" to g["reward"])
    }

    // ── debt guests ──
    fun digits(v: Any?) = v?.toString().orEmpty().filter(Char::isDigit)
    on["panel/debt-guests"] = { c ->
        val q = c.s("q").trim().lowercase()
        mapOf("guests" to all("debt-guest").filter { g ->
            q.isEmpty() || g["name"].toString().lowercase().contains(q) || (digits(q).isNotEmpty() && digits(g["phone"]).contains(digits(q)))
        })
    }
    on["panel/debt-guest-add"] = { c ->
        val name = c.s("name").trim()
        if (name.isBlank() && digits(c.p["phone"]).isBlank()) throw StubError("Enter a name or a phone", "need_name")
        val same = all("debt-guest").firstOrNull { digits(c.p["phone"]).isNotEmpty() && digits(it["phone"]) == digits(c.p["phone"]) }
        mapOf("guest" to (same ?: add("debt-guest", mapOf("name" to name, "phone" to c.s("phone").trim(), "debt" to 0.0, "branch_id" to branch(c)))))
    }
    on["panel/order-debt-set"] = { c ->
        val o = order(c)
        if (!canDebt(c)) throw StubError("Debt is not allowed", "forbidden")
        val gid = int(c.p["guest_id"])
        o["debt_guest_id"] = if (gid > 0) (debtGuest(gid) ?: notFound())["id"] else null
        view(o, c)
    }
    // A part paid as debt goes to the order's debt guest; cancelling the parts takes it back.
    val payPart = on.getValue("panel/order-pay-part")
    on["panel/order-pay-part"] = { c ->
        val g = if (c.s("method") == "debt") order(c).let { o -> debtGuest(o["debt_guest_id"]) ?: throw StubError("Pick who owes it", "need_debt_guest") } else null
        payPart(c).also { r -> g?.let { it["debt"] = r2(n(it["debt"]) + n(c.p["amount"])) } }.let { view(it, c) }
    }
    val cancelParts = on.getValue("panel/order-pay-parts-cancel")
    on["panel/order-pay-parts-cancel"] = { c ->
        val o = order(c)
        debtGuest(o["debt_guest_id"])?.let { g ->
            @Suppress("UNCHECKED_CAST") val owed = (o["pay_parts"] as? List<Rec>).orEmpty().filter { it["method"] == "debt" }.sumOf { n(it["amount"]) }
            g["debt"] = r2(n(g["debt"]) - owed)
        }
        view(cancelParts(c), c)
    }

    // ── staff meal: at cost, free up to the branch's daily limit per employee, the rest to the employee's debt ──
    fun cost(o: Rec) = r2(items(o).sumOf { l ->
        val m = all("menu").firstOrNull { m -> listOf("title_az", "title_en", "title_ru").any { m[it] == l["title"] } }
        (m?.let { it["cost"] ?: it["cost_price"] }?.let(::n) ?: n(l["price"])) * int(l["qty"])
    })
    fun limit(b: String) = n(all("staff-meal-limit").firstOrNull { it["branch_id"].toString() == b }?.get("limit"))
    fun split(o: Rec, e: Rec): Map<String, Any?> {
        val today = LocalDate.now(BAKU).toString()
        val eaten = r2(all("staff-meal").filter { it["employee_id"].toString() == e["id"].toString() && it["at"].toString().startsWith(today) }.sumOf { n(it["cost"]) })
        val lim = limit(o["branch_id"].toString())
        val c = cost(o)
        val free = r2(minOf(c, maxOf(0.0, lim - eaten)))
        return mapOf("id" to e["id"], "name" to e["name"], "cost" to c, "free" to free, "debt" to r2(c - free), "eaten" to eaten, "limit" to lim)
    }
    on["panel/staff-meal-info"] = { c ->
        val o = order(c)
        val staff = all("employee").filter { it["branch_id"].toString() == branch(c, o) }
        mapOf(
            "order_id" to o["id"], "menu_total" to sub(o), "cost" to cost(o), "limit" to limit(branch(c, o)),
            "employees" to staff.map { split(o, it) }, "me" to (c.who?.employeeId ?: 0),
            "problem" to if (o["payment_status"] == "paid" || o["payment_status"] == "void") "The order is already settled" else null,
        )
    }
    on["panel/staff-meal-close"] = { c ->
        val o = order(c)
        if (o["payment_status"] == "paid" || o["payment_status"] == "void") throw StubError("Order is already settled", "settled")
        val e = find("employee", c.p["employee_id"])?.takeIf { it["branch_id"].toString() == branch(c, o) } ?: throw StubError("Pick the employee", "need_employee")
        val s = split(o, e)
        add("staff-meal", mapOf("branch_id" to branch(c, o), "order_id" to o["id"], "employee_id" to e["id"], "cost" to s["cost"],
            "free" to s["free"], "debt" to s["debt"], "at" to now(), "by" to c.who?.name))
        if (n(s["debt"]) > 0) add("staff-money", mapOf("branch_id" to branch(c, o), "employee_id" to e["id"].toString(), "kind" to "advance",
            "amount" to s["debt"], "note" to "staff meal #${o["id"]}", "at" to now(), "by" to c.who?.name))
        o.putAll(mapOf("staff_meal" to true, "staff_name" to e["name"], "payment_status" to "paid", "payment_method" to "staff_meal",
            "paid_amount" to n(o["total"]), "remaining" to 0.0))
        val owed = all("staff-money").filter { it["branch_id"] == branch(c, o) && it["employee_id"] == e["id"].toString() }
            .sumOf { n(it["amount"]) * if (it["kind"] == "advance") 1 else -1 }
        mapOf("split" to s, "balance" to r2(owed))
    }

    // ── online payment: a link to pay what is left; the order says when the gateway has paid it ──
    on["panel/order-pay-link"] = { c ->
        val o = order(c)
        if (!online(branch(c, o))) throw StubError("Online payment is not set up", "online_off")
        if (o["payment_status"] == "paid" || o["payment_status"] == "void") throw StubError("Order is already settled", "settled")
        val due = r2(n(o["total"]) - n(o["paid_amount"]))
        val link = add("pay-link", mapOf("order_id" to o["id"], "amount" to due, "at" to now()))
        link["url"] = stub.url + "pay/${o["id"]}-${link["id"]}"
        mapOf("url" to link["url"], "amount" to due)
    }
    on["panel/order-pay-check"] = { c -> order(c).let { mapOf("payment_status" to it["payment_status"], "payment_method" to it["payment_method"], "payment_provider" to it["payment_provider"]) } }
}

/** The loyalty card's named levels (k from 1 in their order, name, from, pct); none without a card. */
internal fun StubStore.cardLevels(): List<Map<String, Any?>> {
    val k = all("loyalty-card").lastOrNull() ?: return emptyList()
    return list(k["lvl_name"]).mapIndexed { i, name -> mapOf("k" to i + 1, "name" to name, "from" to n(list(k["lvl_from"]).getOrNull(i)), "pct" to n(list(k["lvl_pct"]).getOrNull(i))) }
        .filter { it["name"].toString().isNotBlank() }
}

/** The loyalty card's level that [g]'s spending has reached, or null. */
internal fun StubStore.cardLevel(g: Map<String, Any?>): Map<String, Any?>? =
    cardLevels().filter { n(it["from"]) <= n(g["total_spent"]) && n(it["pct"]) > 0 }.maxByOrNull { n(it["from"]) }
