package az.noqta.stubs

// Stands in for the back end's order paths beyond create/add/qty: payment in parts, moving lines to
// another table, a line cancelled with its reason (kept under "order_cancel") and the receipt data
// of an order, all computed from the stored order. A cart line with a size or modifiers is priced
// from the stored menu item's sizes and the stored modifier groups' options.

import com.google.gson.JsonObject
import com.google.gson.JsonParser

@Suppress("UNCHECKED_CAST") private fun items(o: Rec) = o.getOrPut("items") { ArrayList<Rec>() } as MutableList<Rec>
@Suppress("UNCHECKED_CAST") private fun parts(o: Rec) = o.getOrPut("pay_parts") { ArrayList<Rec>() } as MutableList<Rec>
private fun settle(o: Rec) {
    val paid = r2(parts(o).sumOf { n(it["amount"]) })
    o["paid_amount"] = paid
    o["remaining"] = r2(maxOf(0.0, n(o["total"]) - paid))
    o["payment_status"] = when { parts(o).isEmpty() -> "unpaid"; n(o["remaining"]) <= 0.005 -> "paid"; else -> "partial" }
    o["payment_method"] = parts(o).map { it["method"] }.distinct().let { if (it.size == 1) it[0] else if (it.isEmpty()) null else "mixed" }
    o["paid_at"] = if (o["payment_status"] == "paid") o["paid_at"] ?: java.time.LocalDateTime.now(BAKU).format(AT) else null
}
/** An order's figures from its lines: the kept discount (kind and value; "amount" from the staff app and "sum" from the new order are money), its zone's delivery fee, its service fee, the total and what is left. */
internal fun StubStore.figure(o: Rec) {
    val sub = r2(items(o).sumOf { n(it["price"]) * (it["qty"] as Int) })
    val value = n(o["disc_value"])
    val off = r2(minOf(sub, if (o["disc_kind"] in setOf("amount", "sum")) value else sub * value / 100))
    val zone = zones(o["branch_id"]).firstOrNull { o["delivery_zid"] != null && it["id"].toString() == o["delivery_zid"].toString() }
    val fee = zone?.takeIf { n(it["free_from"]) <= 0 || sub < n(it["free_from"]) }?.let { n(it["price"]) } ?: 0.0
    // The service fee that the order kept from its type: on the goods less the discount, unless switched off.
    val service = if (o["service_off"] == true) 0.0 else Math.round((sub - off) * n(o["service_pct"])) / 100.0
    o.putAll(mapOf("subtotal" to sub, "discount" to off, "delivery_fee" to fee, "service_fee" to service, "total" to r2(sub - off + fee + service)))
    settle(o)
}

internal fun StubStore.orderPaths() {
    on["panel/order-pay-part"] = { c ->
        val o = order(c)
        if (o["payment_status"] == "paid" || o["payment_status"] == "void") throw StubError("Order is already settled", "settled")
        val amount = r2(n(c.p["amount"]))
        val due = r2(n(o["total"]) - parts(o).sumOf { n(it["amount"]) })
        if (amount <= 0.0 || amount > due + 0.005) throw StubError("Amount must be between 0 and $due", "bad_amount")
        val tip = n(c.p["tip"])
        val given = c.p["given"]?.let { n(it) }
        if (given != null && given + 0.005 < amount + tip) throw StubError("Given is less than the amount", "bad_given")
        val change = given?.let { r2(it - amount - tip) }
        parts(o) += linkedMapOf("method" to c.s("method"), "amount" to amount, "given" to given, "change" to change, "tip" to tip,
            "gift_code" to c.s("code").ifBlank { null }, "at" to c.s("at").ifBlank { null })
        o["tip"] = r2(parts(o).sumOf { n(it["tip"]) })
        settle(o)
        o + ("change" to change)
    }
    on["panel/order-pay-parts-cancel"] = { c -> order(c).also { parts(it).clear(); it["tip"] = 0.0; settle(it) } }

    // Cancelling a line goes through the quantity path with a reason; the reason is kept.
    val qty = on.getValue("panel/order-update-item-qty")
    on["panel/order-update-item-qty"] = { c ->
        val o = order(c)
        val hit = items(o).filter { it["title"] == c.s("title") && it["note"].toString() == c.s("note") }
        val before = hit.sumOf { it["qty"] as Int }
        val price = hit.firstOrNull()?.get("price")
        qty(c).also {
            if (c.s("reason_key").isNotEmpty() || c.s("reason").isNotEmpty()) add("order_cancel", mapOf(
                "order_id" to o["id"], "title" to c.s("title"), "qty" to before - (c.s("qty").toIntOrNull() ?: 0), "price" to price,
                "reason_key" to c.s("reason_key"), "reason" to c.s("reason"), "writeoff" to (c.s("writeoff") == "1"), "by" to c.who?.name,
                "at" to java.time.LocalDateTime.now(BAKU).format(AT),
            ))
        }
    }
    // Whenever lines change, the order's figures follow from them.
    for (p in listOf("panel/order-add-items", "panel/order-update-item-qty", "panel/order-item-toggle-done")) {
        val lines = on.getValue(p)
        on[p] = { c -> (lines(c) as Map<*, *>).let { r -> order(c).let { o -> figure(o); r + ("total" to o["total"]) } } }
    }

    // Marking an order paid by hand stamps when it was paid.
    on["panel/order-payment-update"] = { c -> (generic(c) as Rec).apply { put("paid_at", if (get("payment_status") == "paid") get("paid_at") ?: java.time.LocalDateTime.now(BAKU).format(AT) else null) } }

    // Moves the named lines to the open order of the target table (or a new one there); moving
    // every line of the order just moves the order.
    on["panel/order-transfer"] = { c ->
        val src = order(c)
        val lines = JsonParser.parseString(c.s("lines")).asJsonArray.map { it.asJsonObject }
        val table = c.s("table")
        val open = { o: Rec -> o["status"] != "done" && o["payment_status"] != "void" && o["payment_status"] != "paid" }
        val target = find("order", c.p["target_id"]) ?: all("order").firstOrNull { it !== src && it["branch_id"] == src["branch_id"] && it["name"] == table && open(it) }
        val moving = lines.map { j -> j.str("title") to j.str("note") to (j.get("qty")?.asInt ?: 0) }
        val all = moving.all { (k, q) -> items(src).filter { it["title"] == k.first && it["note"].toString() == k.second }.sumOf { it["qty"] as Int } == q } &&
            moving.sumOf { it.second } == items(src).sumOf { it["qty"] as Int }
        if (target == null && all) {
            src["name"] = table; src["table"] = table
            mapOf("source" to src, "target" to src)
        } else {
            val dst = target ?: add("order", src.filterKeys { it in setOf("branch_id", "waiter_eid", "employee_name", "order_type", "created") } +
                mapOf("name" to table, "table" to table, "status" to "new", "payment_status" to "unpaid", "rush" to false, "items" to ArrayList<Rec>()))
            moving.forEach { (k, q) ->
                val line = items(src).firstOrNull { it["title"] == k.first && it["note"].toString() == k.second } ?: notFound()
                if (q <= 0 || q > line["qty"] as Int) throw StubError("Bad quantity for ${k.first}", "bad_qty")
                line["qty"] = line["qty"] as Int - q
                if (line["qty"] == 0) items(src).remove(line)
                items(dst).firstOrNull { it["title"] == k.first && it["note"] == line["note"] && it["price"] == line["price"] }
                    ?.let { it["qty"] = it["qty"] as Int + q } ?: items(dst).add(LinkedHashMap(line).apply { put("qty", q) })
            }
            figure(src); figure(dst)
            if (items(src).isEmpty()) all("order").remove(src)
            mapOf("source" to src, "target" to dst)
        }
    }

    // The order sheet's edits: guest count, a line's seat, the waiter, a percent discount and a
    // return of paid lines. A cashier's discount or return asks for a manager's PIN.
    fun approved(c: Call) = c.who?.let { it.role == "owner" || it.role == "branch" || it.staffRole == "manager" } == true ||
        stub.accounts.any { a -> c.s("approve_pin").isNotBlank() && a.pin == c.s("approve_pin") && (a.role == "owner" || a.staffRole == "manager") }
    fun approval(c: Call) { if (!approved(c)) throw StubError(if (c.s("approve_pin").isBlank()) "A manager's approval is needed" else "Wrong PIN",
        if (c.s("approve_pin").isBlank()) "need_approval" else "bad_pin") }
    // A new order's discount by kind and value (a cashier's asks for a manager's PIN), its type's service
    // percent and the fee of its delivery zone in the branch's order-type config, the time it is to be delivered and its debt guest.
    val create = on.getValue("panel/order-create-manual")
    on["panel/order-create-manual"] = { c ->
        val value = n(c.p["discount_value"])
        if (value > 0) approval(c)
        @Suppress("UNCHECKED_CAST") val r = create(c) as Map<String, Any?>
        val o = find("order", r["id"]) ?: notFound()
        if (r["duplicate"] == null) {
            val kind = c.s("discount_kind").ifBlank { "pct" }
            val zone = zones(o["branch_id"]).firstOrNull { c.s("delivery_zone").isNotBlank() && it["id"].toString() == c.s("delivery_zone") }
            // The order names its zone, and keeps the zone's id.
            o.putAll(mapOf("disc_kind" to kind, "disc_value" to value, "disc_reason" to c.s("discount_reason"),
                "service_pct" to n(typeCfg(o["branch_id"], o["order_type"])["service_pct"]), "service_off" to false,
                "delivery_zid" to zone?.get("id"), "delivery_zone" to zone?.let { it["name_az"]?.toString()?.ifBlank { null } ?: it["name_ru"] },
                "deliver_at" to c.s("deliver_at").ifBlank { null }, "debt_guest_id" to c.s("debt_guest_id").toIntOrNull()))
            figure(o)
        }
        r
    }
    on["panel/order-guests"] = { c -> order(c).apply { put("guests", c.s("guests").toIntOrNull()?.takeIf { it > 0 } ?: throw StubError("Bad guest count", "bad_guests")) } }
    on["panel/order-line-seat"] = { c ->
        val o = order(c)
        items(o).filter { it["title"] == c.s("title") && it["note"].toString() == c.s("note") }.ifEmpty { notFound() }
            .forEach { it["seat"] = c.s("seat").toIntOrNull() ?: 0 }
        o
    }
    // Courses: a line's course (0–4); firing a course releases the held lines up to it, once.
    on["panel/order-line-course"] = { c ->
        val o = order(c)
        items(o).filter { it["title"] == c.s("title") && it["note"].toString() == c.s("note") }.ifEmpty { notFound() }
            .forEach { it["course"] = (c.s("course").toIntOrNull() ?: 1).coerceIn(0, 4) }
        o
    }
    on["panel/order-fire-course"] = { c ->
        val o = order(c)
        val course = (c.s("course").toIntOrNull() ?: 0).coerceIn(1, 4)
        val before = maxOf(1, (o["fired_course"] as? Int) ?: 1)
        if (course <= before) throw StubError("This course is already fired", "course_fired")
        val released = items(o).filter { ((it["course"] as? Int) ?: 0) in (before + 1)..course }.map { LinkedHashMap(it) }
        o["fired_course"] = course
        if (o["status"] == "done") o["status"] = "preparing"
        o + ("fired_lines" to released)
    }
    on["panel/order-waiter"] = { c ->
        val e = find("employee", c.p["employee_id"]) ?: notFound()
        order(c).apply { put("waiter_eid", e["id"]); put("employee_name", e["name"]) }
    }
    on["panel/order-discount"] = { c ->
        val o = order(c)
        // The business pos sends pct; the staff app sends kind (pct or amount), value and a reason.
        val kind = c.s("kind").ifBlank { "pct" }
        val pct = n(c.p["value"] ?: c.p["pct"]).takeIf { kind in setOf("pct", "amount") && it >= 0.0 && (kind == "amount" || it <= 100.0) }
            ?: throw StubError("Bad discount", "bad_pct")
        if (pct > 0) approval(c)
        o.putAll(mapOf("disc_kind" to kind, "disc_value" to pct, "disc_reason" to c.s("reason"), "disc_by" to c.who?.name))
        figure(o)
        o
    }
    on["panel/order-return"] = { c ->
        val o = order(c)
        if (o["payment_status"] != "paid") throw StubError("Only a paid order is returned", "not_paid")
        approval(c)
        val done = all("order_return").filter { it["order_id"] == o["id"] }.flatMap { r -> (r["lines"] as List<*>).map { it as Map<*, *> } }
        val back = JsonParser.parseString(c.s("lines")).asJsonArray.map { it.asJsonObject }.map { j ->
            val line = items(o).firstOrNull { it["title"] == j.str("title") && it["note"].toString() == j.str("note") } ?: notFound()
            val q = j.get("qty")?.asInt ?: 0
            val left = line["qty"] as Int - done.filter { it["title"] == line["title"] && it["note"] == line["note"] }.sumOf { it["qty"] as Int }
            if (q <= 0 || q > left) throw StubError("Bad quantity for ${line["title"]}", "bad_qty")
            // A percent discount on the order is taken off what goes back.
            val off = if (o["disc_kind"] == "pct") n(o["disc_value"]) / 100 else 0.0
            linkedMapOf("title" to line["title"], "note" to line["note"], "qty" to q, "amount" to r2(n(line["price"]) * q * (1 - off)))
        }.ifEmpty { throw StubError("Pick what is returned", "need_lines") }
        val amount = r2(back.sumOf { it["amount"] as Double })
        // The return belongs to its order's branch (an owner's call names none).
        val inBranch = Call(c.path, c.method, c.p + ("branch_id" to o["branch_id"]?.toString()), c.who, c.token)
        val fiscal = (on["panel/fiscal-status"]?.invoke(inBranch) as? Map<*, *>)?.get("enabled") == true
        val r = add("order_return", mapOf("branch_id" to o["branch_id"], "order_id" to o["id"], "lines" to back, "amount" to amount, "reason_key" to c.s("reason_key"),
            "reason" to c.s("reason"), "restock" to (c.s("restock") == "1"), "by" to c.who?.name))
        o["returned_amount"] = r2(n(o["returned_amount"]) + amount)
        mapOf("return_id" to r["id"], "amount" to amount, "fiscal" to if (fiscal) "pending" else "none", "order" to o)
    }

    // What a precheck or receipt prints, from the stored order and its branch.
    on["panel/receipt-data"] = { c ->
        val o = order(c)
        val ls = items(o).map { mapOf("title" to it["title"], "qty" to it["qty"], "price" to n(it["price"]), "sum" to r2(n(it["price"]) * it["qty"] as Int), "note" to it["note"]) }
        mapOf(
            "kind" to c.s("kind").ifBlank { "precheck" }, "id" to o["id"], "venue" to find("branch", o["branch_id"])?.get("title"),
            "at" to o["created"], "table" to o["name"], "waiter" to o["employee_name"], "order_type" to o["order_type"], "lines" to ls,
            "service_fee" to n(o["service_fee"]), "total" to n(o["total"]), "paid" to (o["payment_status"] == "paid"), "payments" to parts(o),
        )
    }
}

/** [p] raised by an order type's price percent, to the qəpik. */
internal fun adj(p: Double, pct: Double) = if (pct == 0.0) p else Math.round(p * (100 + pct)) / 100.0

/** A menu item's price in an order of [type]: its own pickup or delivery price when set (not for a sized item whose first size is not the full one), else the base raised by [pct]. */
internal fun typedPrice(m: Rec, type: String, pct: Double): Double {
    @Suppress("UNCHECKED_CAST") val sizes = (m["sizes"] as? List<Map<String, Any?>>).orEmpty()
    val partFirst = n(m["sold_by_weight"]) != 1.0 && sizes.isNotEmpty() && n(sizes[0]["full"]) != 1.0
    val own = if (type in setOf("pickup", "delivery") && !partFirst) n(m["price_$type"]) else 0.0
    return if (own > 0) r2(own) else adj(n(m["price"]), pct)
}

/** A cart entry's unit price when it names a size or modifiers of the stored menu item, else null; a size that is not the full one is raised by [pct]. */
internal fun StubStore.modPrice(m: Rec?, e: JsonObject, type: String = "dine_in", pct: Double = 0.0): Double? {
    m ?: return null
    val size = e.get("size")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
    val mods = e.get("mods")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
    if (size == 0 && mods.isEmpty()) return null
    @Suppress("UNCHECKED_CAST")
    val base = if (size == 0) typedPrice(m, type, pct) else (m["sizes"] as? List<Map<String, Any?>>)?.firstOrNull { n(it["k"]).toInt() == size }
        ?.let { if (n(it["full"]) == 1.0) typedPrice(m, type, pct) else adj(n(it["price"]), pct) } ?: notFound()
    @Suppress("UNCHECKED_CAST")
    val opts = all("modgroup").flatMap { g -> (g["options"] as? List<Map<String, Any?>>).orEmpty().map { g["id"] to it } }
    // A modifier is named by its title or, from the desktop's catalog, as "<group id>:<option k>".
    return base + mods.sumOf { name -> opts.firstOrNull { (g, o) -> "$g:${n(o["k"]).toInt()}" == name || listOf("name_az", "name_en", "name_ru").any { o[it] == name } }?.let { n(it.second["price"]) } ?: 0.0 }
}

/**
 * A cart [line] of menu item [m] sold by weight, from its entry's `weight_g` (grams for kg, else thousandths of the unit):
 * one line priced for that amount from its unit price in qəpik and titled with it, as the hub does; null (refused) when
 * the amount is 0 or over the unit's ceiling (50 kg, else 1000 of the unit) or its price comes out 0; any other line as it is.
 */
internal fun weighedLine(m: Rec?, e: JsonObject, line: Map<String, Any?>): Rec? {
    val rec = line.toMutableMap()
    if (m == null || n(m["sold_by_weight"]) != 1.0 || !e.has("weight_g")) return rec
    val unit = m["measure_unit"]?.toString()?.trim()?.lowercase()?.takeIf { it in listOf("l", "m", "m2", "m3") }
    val milli = n(e.str("weight_g")).toInt()
    val qep = Math.round(milli * Math.round(n(line["price"]) * 100) / 1000.0)
    if (milli !in 1..(if (unit == null) 50_000 else 1_000_000) || qep <= 0) return null
    val amount = if (unit == null) "$milli q" else "${java.math.BigDecimal(milli).movePointLeft(3).stripTrailingZeros().toPlainString()} ${unit.replace("2", "²").replace("3", "³")}"
    return rec.apply { put("title", "${line["title"]} ($amount)"); put("price", qep / 100.0); put("qty", 1) }
}

/** A cart entry's combo (`combo_id` of a stored combo) as its title and price with the chosen options' extras, else null. */
internal fun StubStore.comboLine(e: JsonObject): Pair<String, Double>? {
    val cb = find("combo", e.get("combo_id")?.takeIf { it.isJsonPrimitive }?.asString) ?: return null
    val chosen = e.get("choices")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.removeSuffix(".0") }.orEmpty()
    @Suppress("UNCHECKED_CAST")
    val opts = (cb["slots"] as? List<Map<String, Any?>>).orEmpty().flatMap { (it["options"] as? List<Map<String, Any?>>).orEmpty() }
    val extra = chosen.sumOf { id -> opts.firstOrNull { it["id"].toString().removeSuffix(".0") == id }?.let { n(it["extra"]) } ?: notFound() }
    // The line keeps what was chosen, as a lunch line does: the fixed dishes and the slots' picks, or a banquet's dishes with their counts.
    @Suppress("UNCHECKED_CAST")
    val names = if (e.str("banquet") == "1") e.get("items")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        .map { d -> d.str("qty").toDoubleOrNull()?.toInt()?.takeIf { it > 1 }?.let { "$it× " }.orEmpty() + (find("menu", d.str("id"))?.get("title_az") ?: notFound()) }
    else (cb["fixed"] as? List<Map<String, Any?>>).orEmpty().map { it["title_az"] } + chosen.map { id -> opts.first { it["id"].toString().removeSuffix(".0") == id }["title_az"] }
    val title = cb["title_az"].toString() + if (names.isEmpty()) "" else ": " + names.joinToString(", ")
    // A banquet line carries the price agreed in its builder.
    if (e.str("banquet") == "1") return title to n(e.str("price"))
    return title to Math.round((n(cb["price"]) + extra) * 100) / 100.0
}

private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

/** A cart entry's business lunch (`lunch_id` of a stored lunch) as its title with the chosen dishes and its price, else null. */
internal fun StubStore.lunchLine(e: JsonObject): Pair<String, Double>? {
    val l = find("bizlunch", e.get("lunch_id")?.takeIf { it.isJsonPrimitive }?.asString) ?: return null
    val chosen = e.get("choices")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.removeSuffix(".0") }.orEmpty()
    @Suppress("UNCHECKED_CAST")
    val dishes = (l["courses_today"] as? List<Map<String, Any?>>).orEmpty().flatMap { (it["items"] as? List<Map<String, Any?>>).orEmpty() }
    val names = chosen.map { id -> dishes.firstOrNull { it["id"].toString().removeSuffix(".0") == id }?.get("title_az") ?: notFound() }
    return l["title_az"].toString() + ": " + names.joinToString(", ") to n(l["price"])
}

/** The entry of order [type] in [branch]'s order-type config. */
internal fun StubStore.typeCfg(branch: Any?, type: Any?): Map<*, *> =
    ((all("ordertype-config").lastOrNull { it["branch_id"].toString() == branch.toString() }?.get("types") as? Map<*, *>)?.get(type) as? Map<*, *>).orEmpty()

/** The delivery zones of [branch]'s order-type config. */
internal fun StubStore.zones(branch: Any?): List<Map<*, *>> = (typeCfg(branch, "delivery")["zones"] as? List<*>)?.map { it as Map<*, *> }.orEmpty()
