/*
 * Registers the stock request handlers on the store's path table, all working on records kept in
 * the store: every quantity change goes through move as a signed stock_move record, and balance,
 * the journal and the stock list only sum those records, so nothing holds a running total. Counts
 * snapshot the book balance when created, take facts while draft and turn differences into moves
 * when done; transfers go draft, sent, then received or cancelled, each step writing its moves.
 * Asking for a branch's warehouses creates its main one if it has none. purchasePaths runs last
 * because it wraps the invoice-receive handler registered here.
 */
package az.noqta.stubs

// Stock paths: warehouses, the movement journal and balances computed from the stored moves, inventory
// counts, the VAT-payer flag. Every move an action makes is one "stock_move" record
// (ingredient, warehouse, column such as in_purchase or out_shortage, signed qty, unit cost, time).

import com.google.gson.JsonParser
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The stock files' time stamp and number reader (a decimal comma too; anything else is 0). */
internal val AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

internal fun n(v: Any?): Double = (v as? Number)?.toDouble() ?: v?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0

/** A sum of money rounded to the qəpik. */
internal fun r2(d: Double) = Math.round(d * 100) / 100.0

internal fun StubStore.stockPaths() {
    on["panel/warehouse-list"] = { c -> warehouses(c.s("branch_id").ifBlank { c.who?.branchId?.toString().orEmpty() }) }
    on["panel/vat-payer"] = { c ->
        val flag = all("vat_payer").firstOrNull() ?: add("vat_payer", mapOf("vat_payer" to 0))
        if (c.p["on"] != null) flag["vat_payer"] = if (c.s("on") == "1") 1 else 0
        mapOf("vat_payer" to flag["vat_payer"])
    }
    on["panel/stock-moves"] = { c -> stockMoves(c) }

    on["panel/count-list"] = { c -> all("count").filter { it["branch_id"].toString() == c.s("branch_id") }.map { countView(it) }.reversed() }
    on["panel/count-get"] = { c -> countView(find("count", c.p["id"]) ?: notFound()) }
    on["panel/count-create"] = { c ->
        val bid = c.s("branch_id")
        val wh = warehouses(bid).firstOrNull { it["id"].toString() == c.s("warehouse_id") } ?: warehouses(bid).first()
        val picked = c.s("ingredient_ids").split(',').filter { it.isNotBlank() }.toSet()
        val lines = all("ingredient").filter { picked.isEmpty() || it["id"].toString() in picked }.map { ing ->
            linkedMapOf<String, Any?>("ingredient_id" to ing["id"], "name" to ing["name"], "unit" to ing["unit"],
                "book" to balance(ing["id"], wh["id"]), "unit_cost" to n(ing["cost_per_unit"]), "fact" to null)
        }
        add("count", mapOf("branch_id" to bid, "warehouse_id" to wh["id"], "warehouse" to wh["name"], "status" to "draft",
            "blind" to (c.s("blind").toIntOrNull() ?: 0), "note" to c.s("note"), "created" to LocalDateTime.now(BAKU).format(AT),
            "by_created" to c.who?.name, "lines" to lines)).let { mapOf("id" to it["id"]) }
    }
    on["panel/count-save"] = { c ->
        val cnt = draftCount(c)
        val facts = JsonParser.parseString(c.s("facts").ifBlank { "{}" }).asJsonObject
        countLines(cnt).forEach { l ->
            facts.get(l["ingredient_id"].toString())?.asString?.let { v -> l["fact"] = v.toDoubleOrNull() }
        }
        null
    }
    on["panel/count-cancel"] = { c -> draftCount(c)["status"] = "cancelled"; null }
    // Done: each counted line's difference from the book becomes a surplus or shortage move.
    on["panel/count-done"] = { c ->
        val cnt = draftCount(c)
        countLines(cnt).filter { it["fact"] != null }.forEach { l ->
            val diff = n(l["fact"]) - n(l["book"])
            if (diff != 0.0) move(l["ingredient_id"], cnt["warehouse_id"], cnt["branch_id"],
                if (diff > 0) "in_surplus" else "out_shortage", diff, n(l["unit_cost"]), "count #${cnt["id"]}")
        }
        cnt["status"] = "done"
        cnt["done_at"] = LocalDateTime.now(BAKU).format(AT)
        cnt["by_done"] = c.who?.name
        null
    }

    on["panel/transfer-list"] = { c ->
        val bid = c.s("branch_id")
        val mine = all("transfer").filter { it["branch_id"] == bid }
        mapOf("warehouses" to warehouses(bid),
            "branches" to all("branch").filter { it["id"].toString() != bid }
                .map { mapOf("id" to it["id"], "title" to it["title"], "warehouses" to warehouses(it["id"].toString())) },
            "outgoing" to mine.map { transferView(it) },
            "incoming" to all("transfer").filter { it["to_branch"].toString() == bid && it["status"] != "draft" }.map { transferView(it) })
    }
    on["panel/transfer-save"] = { c ->
        val lines = JsonParser.parseString(c.s("lines").ifBlank { "[]" }).asJsonArray.map { it.asJsonObject }.map { l ->
            val ing = find("ingredient", l.get("ingredient_id").asString) ?: notFound()
            linkedMapOf<String, Any?>("ingredient_id" to ing["id"], "name" to ing["name"], "unit" to ing["unit"],
                "qty" to l.get("qty").asDouble, "unit_cost" to n(ing["cost_per_unit"]))
        }
        val fields = mapOf("branch_id" to c.s("branch_id"), "from_wh" to c.s("from_wh"), "to_branch" to c.s("to_branch"),
            "note" to c.s("note"), "lines" to lines)
        val t = find("transfer", c.p["id"]?.toString()?.ifBlank { null })?.apply { putAll(fields) }
            ?: add("transfer", fields + mapOf("status" to "draft", "created" to LocalDateTime.now(BAKU).format(AT)))
        mapOf("id" to t["id"])
    }
    // send takes the lines out of the source warehouse, receive puts what arrived into the
    // destination branch's warehouse, cancel of a sent transfer brings them back.
    on["panel/transfer-action"] = { c ->
        val t = find("transfer", c.p["id"]) ?: notFound()
        @Suppress("UNCHECKED_CAST") val lines = t["lines"] as List<Rec>
        val now = LocalDateTime.now(BAKU).format(AT)
        fun need(st: String) { if (t["status"] != st) throw StubError("Not allowed in status ${t["status"]}", "bad_status") }
        when (c.s("action")) {
            "send" -> { need("draft"); lines.forEach { move(it["ingredient_id"], t["from_wh"], t["branch_id"], "out_transfer", -n(it["qty"]), n(it["unit_cost"]), "transfer #${t["id"]}") }
                t["status"] = "sent"; t["sent_at"] = now; t["by_sent"] = c.who?.name }
            "receive" -> { need("sent")
                val got = JsonParser.parseString(c.s("received").ifBlank { "{}" }).asJsonObject
                val to = t["to_branch"].toString()
                val wh = warehouses(to).first()["id"]
                lines.forEach { l ->
                    l["received"] = got.get(l["ingredient_id"].toString())?.asDouble ?: n(l["qty"])
                    move(l["ingredient_id"], wh, to, "in_transfer", n(l["received"]), n(l["unit_cost"]), "transfer #${t["id"]}")
                }
                t["status"] = "received"; t["received_at"] = now; t["by_received"] = c.who?.name }
            "cancel" -> { need("sent"); lines.forEach { move(it["ingredient_id"], t["from_wh"], t["branch_id"], "in_transfer", n(it["qty"]), n(it["unit_cost"]), "transfer #${t["id"]}") }
                t["status"] = "cancelled" }
            "delete" -> { need("draft"); all("transfer").remove(t) }
            else -> notFound()
        }
        null
    }

    on["panel/purchase-order-list"] = { c -> all("purchase_order").filter { it["branch_id"] == c.s("branch_id") }.map { poView(it) } }
    on["panel/purchase-order-save"] = { c ->
        val lines = JsonParser.parseString(c.s("lines").ifBlank { "[]" }).asJsonArray.map { it.asJsonObject }.map { l ->
            val ing = find("ingredient", l.get("ingredient_id").asString) ?: notFound()
            linkedMapOf<String, Any?>("ingredient_id" to ing["id"], "ingredient_name" to ing["name"], "unit" to ing["unit"],
                "qty" to l.get("qty").asDouble, "unit_cost" to l.get("unit_cost")?.takeIf { !it.isJsonNull }?.asDouble, "vat_rate" to "")
        }
        val fields = mapOf("branch_id" to c.s("branch_id"), "supplier_id" to c.s("supplier_id"), "note" to c.s("note"), "lines" to lines)
        val po = find("purchase_order", c.p["id"]?.toString()?.ifBlank { null })?.apply { putAll(fields) }
            ?: add("purchase_order", fields + mapOf("status" to "draft", "created" to LocalDateTime.now(BAKU).format(AT)))
        mapOf("id" to po["id"])
    }
    on["panel/purchase-order-update"] = { c -> (find("purchase_order", c.p["id"]) ?: notFound())["status"] = c.s("status"); null }
    on["panel/purchase-order-delete"] = { c -> if (!all("purchase_order").removeIf { it["id"].toString() == c.s("id") }) notFound(); null }
    on["panel/purchase-order-send"] = { c ->
        val po = find("purchase_order", c.p["id"]) ?: notFound()
        po["status"] = "sent"
        po["send_log"] = listOf(mapOf("channel" to c.s("channel"), "at" to LocalDateTime.now(BAKU).format(AT)))
        null
    }
    // Receiving puts what arrived into the chosen warehouse at the invoice's costs.
    on["panel/purchase-order-receive"] = { c ->
        val po = find("purchase_order", c.p["id"]) ?: notFound()
        if (po["status"] != "sent") throw StubError("Only a sent order is received", "bad_status")
        val got = JsonParser.parseString(c.s("lines").ifBlank { "[]" }).asJsonArray.map { it.asJsonObject }
        @Suppress("UNCHECKED_CAST") val ordered = po["lines"] as List<Rec>
        po["received_lines"] = got.map { g ->
            val l = ordered.first { it["ingredient_id"].toString() == g.get("ingredient_id").asString }
            move(l["ingredient_id"], c.s("warehouse_id"), po["branch_id"], "in_purchase", g.get("qty").asDouble, g.get("unit_cost").asDouble, "PO #${po["id"]}")
            l + mapOf("qty" to g.get("qty").asDouble, "unit_cost" to g.get("unit_cost").asDouble)
        }
        po["status"] = "received"
        po["invoice_no"] = c.s("invoice_no")
        po["invoice_date"] = c.s("invoice_date")
        null
    }
    on["panel/purchase-auto-toggle"] = { c -> mapOf("on" to c.s("on")) }

    // Balances: every ingredient with what the branch's stored moves leave, in all and per warehouse.
    on["panel/stock-list"] = { c ->
        val whs = warehouses(c.s("branch_id")).map { it["id"].toString() }
        all("ingredient").map { ing ->
            val byWh = whs.associateWith { balance(ing["id"], it) }
            mapOf("ingredient_id" to ing["id"], "name" to ing["name"], "unit" to ing["unit"], "semi" to (ing["semi"] ?: 0),
                "qty" to if (c.s("warehouse_id").isBlank()) byWh.values.sum() else byWh[c.s("warehouse_id")] ?: 0.0,
                "by_wh" to byWh, "lots" to emptyList<Any>(), "min_qty" to ing["min_qty"], "stock_cat_id" to (ing["stock_cat_id"] ?: 0))
        }
    }
    on["panel/stockcat-assign"] = { c -> (find("ingredient", c.p["ingredient_id"]) ?: notFound())["stock_cat_id"] = c.s("cat_id").toIntOrNull() ?: 0; null }
    // A write-off (negative) or surplus (positive) of one ingredient in one warehouse.
    on["panel/stock-adjust"] = { c ->
        val ing = find("ingredient", c.p["ingredient_id"]) ?: notFound()
        val d = n(c.p["qty_delta"])
        move(ing["id"], c.s("warehouse_id"), c.s("branch_id"), if (d < 0) "out_${c.s("reason").ifBlank { "writeoff" }}" else "in_surplus",
            d, n(ing["cost_per_unit"]), c.s("note"))
        // Kept for the write-off report too, with who made it.
        add("writeoff", mapOf("branch_id" to c.s("branch_id"), "name" to ing["name"], "qty" to d, "unit" to ing["unit"],
            "amount" to Math.round(-d * n(ing["cost_per_unit"]) * 100) / 100.0, "reason" to c.s("reason").ifBlank { "writeoff" }, "note" to c.s("note"),
            "by" to c.who?.name, "created" to LocalDateTime.now(BAKU).format(AT)))
        mapOf("balance" to balance(ing["id"], c.s("warehouse_id")))
    }
    on["panel/stock-move"] = { c ->
        val ing = find("ingredient", c.p["ingredient_id"]) ?: notFound()
        val q = n(c.p["qty"])
        move(ing["id"], c.s("from_wh"), c.s("branch_id"), "out_transfer", -q, n(ing["cost_per_unit"]), "move")
        move(ing["id"], c.s("to_wh"), c.s("branch_id"), "in_transfer", q, n(ing["cost_per_unit"]), "move")
        null
    }
    // A supplier invoice: kept, and each line comes into the warehouse at its cost (the branch's
    // first warehouse when the invoice names none, as the multi-line receipt does).
    on["panel/invoice-receive"] = { c ->
        val lines = JsonParser.parseString(c.s("lines").ifBlank { "[]" }).asJsonArray.map { it.asJsonObject }
        val wh = c.s("warehouse_id").ifBlank { warehouses(c.s("branch_id")).firstOrNull()?.get("id")?.toString().orEmpty() }
        val inv = add("invoice", mapOf("branch_id" to c.s("branch_id"), "warehouse_id" to wh, "supplier_id" to c.s("supplier_id"),
            "invoice_no" to c.s("invoice_no"), "invoice_date" to c.s("invoice_date"), "lines" to lines.map { it.toString() },
            "pay_status" to c.s("pay_status"), "pay_amount" to n(c.p["pay_amount"]), "files" to (c.p["files"] ?: emptyList<String>())))
        lines.forEach { l ->
            val ing = find("ingredient", l.get("ingredient_id").asString) ?: notFound()
            move(ing["id"], wh, c.s("branch_id"), "in_purchase", n(l.get("qty").asString), n(l.get("unit_cost").asString),
                "invoice ${c.s("invoice_no")}".trim())
        }
        mapOf("id" to inv["id"], "received" to lines.size)
    }
    // Files attached to an invoice are kept by name; the answer lists the names as stored.
    on["panel/invoice-attach"] = { c -> files(c).map { add("invoice_file", mapOf("name" to it))["name"] } }
    // Reading an invoice from its photos is a recognition service the stand-in cannot have. It
    // keeps the pages like attached files and answers what it can know without reading them: the
    // supplier the user chose, no recognized lines (the user enters them in the same sheet).
    on["panel/invoice-photo-parse"] = { c ->
        val photos = files(c, "photos").map { add("invoice_file", mapOf("name" to it))["name"] }
        mapOf("supplier_id" to (c.s("supplier_id").toIntOrNull() ?: 0), "supplier" to emptyMap<String, Any?>(),
            "invoice_no" to "", "invoice_date" to "", "prices_incl" to null, "total" to null, "total_ok" to true,
            "lines_sum" to 0.0, "note" to "", "discount" to 0.0, "lines" to emptyList<Any>(), "photos" to photos)
    }
    // Production of semi-finished goods: each semi's recipe (for its semi_yield) is written off for the
    // quantity made and what is made comes in at that cost. A shortage is asked first (code "short")
    // unless force is 1; the journal lists what was made and a cancel puts the moves back.
    on["panel/semi-produce"] = { c ->
        val bid = c.s("branch_id")
        val wh = warehouses(bid).firstOrNull { it["id"].toString() == c.s("warehouse_id") } ?: warehouses(bid).first()
        val made = JsonParser.parseString(c.s("items").ifBlank { "[]" }).asJsonArray.map { it.asJsonObject }
            .map { (find("ingredient", it.get("id").asString) ?: notFound()) to n(it.get("qty").asString) }
        // Per semi made: its recipe's ingredients and the quantity of each it takes.
        val uses = made.map { (semi, q) -> (semi["recipe"] as? List<*>).orEmpty().map { it as Map<*, *> }.map { r ->
            val y = n(semi["semi_yield"]).takeIf { it > 0 } ?: throw StubError("${semi["name"]} has no yield", "no_yield")
            (find("ingredient", r["ingredient_id"].toString().removeSuffix(".0")) ?: notFound()) to n(r["qty"]) / y * q
        } }
        val raw = uses.flatten().groupBy { it.first["id"] }.map { (_, l) -> l[0].first to l.sumOf { it.second } }
        val short = raw.filter { (ing, q) -> balance(ing["id"], wh["id"]) < q - 1e-9 }
        if (short.isNotEmpty() && c.s("force") != "1") Root(null, mapOf("status" to "error", "code" to "short",
            "message" to "Not enough stock", "shortages" to short.map { (ing, q) ->
                mapOf("name" to ing["name"], "need" to q, "have" to balance(ing["id"], wh["id"]), "unit" to ing["unit"]) }))
        else produce(c, bid, wh, made, uses, raw)
    }
    on["panel/production-list"] = { c -> all("production").filter { it["branch_id"] == c.s("branch_id") }.reversed() }
    on["panel/production-cancel"] = { c ->
        val p = find("production", c.p["id"]) ?: notFound()
        if (p["status"] != "done") throw StubError("The production is cancelled already", "bad_status")
        all("stock_move").filter { it["note"] == p["note"] }.forEach {
            move(it["ingredient_id"], it["warehouse_id"], it["branch_id"], it["col"].toString(), -n(it["qty"]), n(it["unit_cost"]), "${p["note"]} cancelled")
        }
        p["status"] = "cancelled"; p["cancelled_at"] = LocalDateTime.now(BAKU).format(AT)
        null
    }
    purchasePaths()
}

/** The file names an upload sent under [field] ("files[]" by default). */
private fun files(c: Call, field: String = "files"): List<String> = when (val v = c.p[field]) {
    is List<*> -> v.map { it.toString() }
    null -> emptyList()
    else -> listOf(v.toString())
}

/** The branch's warehouses; a branch that has none yet gets its main one, named after it. */
private fun StubStore.warehouses(branchId: String): List<Rec> {
    val own = all("warehouse").filter { it["branch_id"].toString() == branchId }
    if (own.isNotEmpty()) return own
    val b = find("branch", branchId) ?: return emptyList()
    return listOf(add("warehouse", mapOf("name" to b["title"], "branch_id" to branchId, "deleted" to false)))
}

/** One stored move; qty is signed (in positive, out negative). */
internal fun StubStore.move(ing: Any?, wh: Any?, branch: Any?, col: String, qty: Double, cost: Double, note: String) =
    add("stock_move", mapOf("ingredient_id" to ing.toString(), "warehouse_id" to wh.toString(), "branch_id" to branch.toString(),
        "col" to col, "qty" to qty, "unit_cost" to cost, "note" to note, "at" to LocalDateTime.now(BAKU).format(AT)))

/** The quantity of [ing] the stored moves leave (in [wh] when given). */
internal fun StubStore.balance(ing: Any?, wh: Any? = null): Double =
    all("stock_move").filter { it["ingredient_id"] == ing.toString() && (wh == null || it["warehouse_id"] == wh.toString()) }
        .sumOf { n(it["qty"]) }

/** Writes off [raw] and brings in what is [made] in [wh] at the cost of what each [uses], kept as one production record; answers its cost. */
private fun StubStore.produce(c: Call, bid: String, wh: Rec, made: List<Pair<Rec, Double>>, uses: List<List<Pair<Rec, Double>>>, raw: List<Pair<Rec, Double>>): Any {
    val note = "production #${(all("production").maxOfOrNull { it["id"] as Int } ?: 0) + 1}"
    val consumed = raw.map { (ing, q) ->
        move(ing["id"], wh["id"], bid, "out_production", -q, n(ing["cost_per_unit"]), note)
        mapOf("name" to ing["name"], "unit" to ing["unit"], "qty" to q, "cost" to r2(q * n(ing["cost_per_unit"])))
    }
    val items = made.mapIndexed { i, (semi, q) ->
        val cost = uses[i].sumOf { (ing, used) -> used * n(ing["cost_per_unit"]) }
        move(semi["id"], wh["id"], bid, "in_production", q, if (q > 0) cost / q else 0.0, note)
        mapOf("name" to semi["name"], "unit" to semi["unit"], "qty" to q, "cost" to r2(cost))
    }
    add("production", mapOf("branch_id" to bid, "warehouse_id" to wh["id"], "warehouse" to wh["name"], "status" to "done",
        "created" to LocalDateTime.now(BAKU).format(AT), "by" to c.who?.name, "note" to note, "items" to items, "consumed" to consumed))
    return mapOf("cost" to r2(consumed.sumOf { n(it["cost"]) }))
}

@Suppress("UNCHECKED_CAST") private fun countLines(cnt: Rec) = cnt["lines"] as List<Rec>

private fun StubStore.draftCount(c: Call): Rec =
    (find("count", c.p["id"]) ?: notFound()).also { if (it["status"] != "draft") throw StubError("The count is closed", "closed") }

/** A count with its progress and, once done, the differences and their value. */
private fun countView(cnt: Rec): Map<String, Any?> {
    val lines = countLines(cnt).map { l ->
        val fact = l["fact"]?.let(::n)
        val diff = fact?.let { it - n(l["book"]) }
        l + mapOf("diff" to diff, "amount" to diff?.let { it * n(l["unit_cost"]) })
    }
    val amounts = lines.mapNotNull { it["amount"] as Double? }
    return cnt + mapOf("lines" to lines, "count" to lines.size, "counted" to lines.count { it["fact"] != null },
        "show_book" to (cnt["blind"] == 0), "short" to -amounts.filter { it < 0 }.sum(), "surplus" to amounts.filter { it > 0 }.sum())
}

/** The journal: per ingredient, the balance at the start, what came in and went out by column, the end. */
private fun StubStore.stockMoves(c: Call): Any {
    val from = c.s("from")
    val to = c.s("to")
    val moves = all("stock_move").filter { m ->
        m["branch_id"] == c.s("branch_id") && (c.s("warehouse").isBlank() || m["warehouse_id"] == c.s("warehouse"))
    }
    fun before(m: Rec) = from.isNotBlank() && m["at"].toString().take(10) < from
    fun inside(m: Rec) = !before(m) && (to.isBlank() || m["at"].toString().take(10) <= to)
    val ingId = c.s("ingredient_id")
    if (ingId.isNotBlank()) {
        val own = moves.filter { it["ingredient_id"] == ingId }
        var bal = own.filter(::before).sumOf { n(it["qty"]) }
        val start = bal
        return mapOf("start" to start, "moves" to own.filter(::inside).map { m ->
            bal += n(m["qty"])
            mapOf("at" to m["at"], "col" to m["col"], "qty" to n(m["qty"]), "balance" to bal, "unit_cost" to m["unit_cost"], "note" to m["note"])
        })
    }
    val rows = moves.groupBy { it["ingredient_id"] }.map { (id, ms) ->
        val ing = find("ingredient", id)
        val cost = n(ing?.get("cost_per_unit"))
        val start = ms.filter(::before).sumOf { n(it["qty"]) }
        val cur = ms.filter(::inside)
        val q = cur.groupBy { it["col"].toString() }.mapValues { (_, l) -> Math.abs(l.sumOf { n(it["qty"]) }) }
        val inQ = cur.filter { n(it["qty"]) > 0 }.sumOf { n(it["qty"]) }
        val outQ = -cur.filter { n(it["qty"]) < 0 }.sumOf { n(it["qty"]) }
        val end = start + inQ - outQ
        mapOf("ingredient_id" to id, "name" to ing?.get("name"), "unit" to ing?.get("unit"), "start" to start, "end" to end,
            "in" to inQ, "out" to outQ, "start_v" to start * cost, "end_v" to end * cost, "in_v" to inQ * cost, "out_v" to outQ * cost,
            "q" to q, "v" to q.mapValues { it.value * cost })
    }
    return mapOf("rows" to rows, "warehouses" to warehouses(c.s("branch_id")), "alerts" to emptyMap<String, Any?>())
}

/** A transfer with its route's titles. */
private fun StubStore.transferView(t: Rec): Map<String, Any?> = t + mapOf(
    "from_title" to find("warehouse", t["from_wh"])?.get("name"),
    "to_title" to find("branch", t["to_branch"])?.get("title"),
)

/** An order with its supplier's name and contacts. */
private fun StubStore.poView(po: Rec): Map<String, Any?> = find("supplier", po["supplier_id"]).let { s ->
    po + mapOf("supplier_name" to s?.get("name"), "supplier_phone" to s?.get("phone"), "supplier_email" to s?.get("email"))
}
