/*
 * Adds the supply handlers to the same path table and must run after the invoice-receive handler
 * exists, since it replaces that handler with one that first stores the supplier's remembered
 * name-to-ingredient links and then calls the previous one. Invoice totals, payments and the
 * amount due are recomputed on each view from the stored JSON lines, and supplier accounts and the
 * stock report are likewise sums over invoice, supplier-pay and stock_move records. Spreadsheet
 * columns are matched by the first heading that contains one of the HEADS fragments.
 */
package az.noqta.stubs

// Supply paths of the stock screens: the purchase orders' suggestion, a supplier spreadsheet matched
// to ingredients (remembered links per supplier), supplier invoices' documents and payments, and the
// stock report. Invoices are the "invoice" records panel/invoice-receive keeps.

import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.LocalDateTime

/** Spreadsheet headings that name each field, lowercased (the first heading that holds one wins). */
private val HEADS = mapOf(
    "name" to listOf("name", "ad", "məhsul", "title", "наимен", "товар"),
    "qty" to listOf("qty", "miqdar", "say", "quantity", "кол"),
    "price" to listOf("price", "qiym", "цена"),
    "unit" to listOf("unit", "vahid", "ед"),
    "vat" to listOf("vat", "ədv", "ндс"),
)

internal fun StubStore.purchasePaths() {
    // What runs below its minimum in the branch: to the minimum again, grouped by the supplier it was
    // last ordered from (else the ingredient's own supplier).
    on["panel/purchase-auto-suggest"] = { c ->
        val bid = c.s("branch_id")
        all("ingredient").mapNotNull { ing ->
            val min = n(ing["min_qty"])
            val have = all("stock_move").filter { it["branch_id"] == bid && it["ingredient_id"] == ing["id"].toString() }.sumOf { n(it["qty"]) }
            if (min <= 0 || have >= min) return@mapNotNull null
            val sup = all("purchase_order").lastOrNull { po -> poLines(po).any { it["ingredient_id"].toString() == ing["id"].toString() } }
                ?.get("supplier_id") ?: ing["supplier_id"]
            sup?.toString().orEmpty() to mapOf("ingredient_id" to ing["id"], "name" to ing["name"], "unit" to ing["unit"],
                "qty" to min - have, "stock" to have, "min_qty" to min, "unit_cost" to n(ing["cost_per_unit"]))
        }.groupBy({ it.first }, { it.second }).map { (sid, lines) ->
            mapOf("supplier_id" to (sid.toIntOrNull() ?: 0), "supplier_name" to find("supplier", sid)?.get("name"), "lines" to lines)
        }
    }
    // A spreadsheet's rows: the fields by their headings, each line matched by the supplier's
    // remembered link, else by the ingredient's name.
    on["panel/invoice-import-parse"] = { c ->
        val sid = c.s("supplier_id")
        JsonParser.parseString(c.s("rows").ifBlank { "[]" }).asJsonArray.map { it.asJsonObject }.mapNotNull { r ->
            fun f(k: String) = r.keySet().firstOrNull { h -> HEADS.getValue(k).any { h.lowercase().contains(it) } }?.let { r.get(it).asString.trim() }.orEmpty()
            val name = f("name").ifEmpty { return@mapNotNull null }
            val memo = all("import_match").lastOrNull { it["supplier_id"] == sid && it["name"].toString().equals(name, true) }
            val byName = all("ingredient").firstOrNull { it["name"].toString().equals(name, true) }
            mapOf("name" to name, "unit" to f("unit"), "qty" to f("qty"), "price" to f("price"), "vat" to f("vat"), "factor" to 1,
                "ingredient_id" to (memo?.get("ingredient_id") ?: byName?.get("id") ?: 0),
                "via" to if (memo != null) "memory" else if (byName != null) "name" else "")
        }
    }
    // Receiving an invoice also keeps the links the user asked to remember for this supplier.
    val receive = on.getValue("panel/invoice-receive")
    on["panel/invoice-receive"] = { c ->
        JsonParser.parseString(c.s("lines").ifBlank { "[]" }).asJsonArray.map { it.asJsonObject }
            .filter { it.get("remember")?.asInt == 1 && !it.get("name")?.asString.isNullOrBlank() }.forEach { l ->
                val name = l.get("name").asString
                all("import_match").removeIf { it["supplier_id"] == c.s("supplier_id") && it["name"].toString().equals(name, true) }
                add("import_match", mapOf("supplier_id" to c.s("supplier_id"), "name" to name, "ingredient_id" to l.get("ingredient_id").asInt))
            }
        receive(c)
    }

    on["panel/invoice-docs"] = { c -> all("invoice").filter { it["branch_id"] == c.s("branch_id") }.map { invoiceView(it) }.reversed() }
    on["panel/invoice-docone"] = { c -> invoiceView(invoice(c)) }
    // Documents added to an invoice: their names listed, their bytes kept for invoice-docfile.
    on["panel/invoice-docadd"] = { c ->
        val inv = invoice(c)
        val bytes = c.files.ifEmpty { throw StubError("No file", "no_file") }
        @Suppress("UNCHECKED_CAST") val kept = inv.getOrPut("file_bytes") { LinkedHashMap<String, ByteArray>() } as MutableMap<String, ByteArray>
        kept.putAll(bytes)
        inv["files"] = ((inv["files"] as? List<*>).orEmpty().map { it.toString() } + bytes.keys).distinct()
        mapOf("files" to inv["files"])
    }
    on["panel/invoice-docfile"] = { c ->
        @Suppress("UNCHECKED_CAST") val kept = invoice(c)["file_bytes"] as? Map<String, ByteArray>
        kept?.get(c.s("f")) ?: notFound()
    }
    // A payment up to what is due; cash from the drawer is marked so.
    on["panel/invoice-docpay"] = { c ->
        val inv = invoice(c)
        val amount = n(c.p["amount"])
        val due = n(invoiceView(inv)["due"])
        if (amount <= 0 || amount > due + 0.004) throw StubError("Amount must be above 0 and at most $due", "bad_amount")
        @Suppress("UNCHECKED_CAST") val pays = inv.getOrPut("payments") { ArrayList<Rec>() } as MutableList<Rec>
        pays += linkedMapOf("amount" to amount, "method" to c.s("method").ifBlank { "cash" }, "from_drawer" to (c.s("from_drawer") == "1"),
            "at" to LocalDateTime.now(BAKU).format(AT), "by" to c.who?.name)
        invoiceView(inv)
    }

    // A supplier's account: its invoices received against the payments made (here or on an invoice);
    // with payment terms (days), what is due past them is overdue and the next unpaid one's day is next.
    fun account(sid: String): Map<String, Any?> {
        val invs = all("invoice").filter { it["supplier_id"].toString() == sid }.map { invoiceView(it) }
        val own = all("supplier-pay").filter { it["supplier_id"].toString() == sid }
        val received = invs.sumOf { n(it["total"]) }
        val paid = invs.sumOf { n(it["paid"]) } + own.sumOf { n(it["amount"]) }
        val lines = invs.map { mapOf("kind" to "invoice", "id" to it["id"], "no" to it["invoice_no"], "at" to it["invoice_date"], "amount" to it["total"]) } +
            own.map { mapOf("kind" to "payment", "id" to it["id"], "at" to it["at"], "amount" to n(it["amount"]), "method" to it["method"]) }
        val days = (find("supplier", sid)?.get("terms") as? Map<*, *>)?.get("days")?.let { n(it).toLong() }
        val dueOn = invs.filter { n(it["due"]) > 0 && days != null && it["invoice_date"].toString().length >= 10 }
            .map { LocalDate.parse(it["invoice_date"].toString().take(10)).plusDays(days!!) to n(it["due"]) }
        val today = LocalDate.now(BAKU)
        return mapOf("received" to received, "paid" to paid, "debt" to received - paid, "lines" to lines.sortedBy { it["at"].toString() },
            "overdue" to dueOn.filter { it.first < today }.sumOf { it.second }, "next_due" to dueOn.map { it.first }.filter { it >= today }.minOrNull()?.toString().orEmpty())
    }
    on["panel/supplier-account"] = { c -> account(c.s("id")) }
    on["panel/supplier-list"] = { c -> (generic(c) as List<*>).map { s -> (s as Rec) + ("balance" to account(s["id"].toString()) - "lines") } }
    on["panel/supplier-pay"] = { c ->
        if (find("supplier", c.p["supplier_id"]) == null) notFound()
        if (n(c.p["amount"]) <= 0) throw StubError("Amount must be above 0", "bad_amount")
        add("supplier-pay", mapOf("supplier_id" to c.s("supplier_id"), "amount" to n(c.p["amount"]), "method" to c.s("method"),
            "at" to LocalDateTime.now(BAKU).format(AT), "by" to c.who?.name)).let { mapOf("id" to it["id"]) }
    }

    // The stock report: per ingredient the branch's balance, its value, the daily use over the last
    // [days] days and the days it lasts; the done counts with their shortage and surplus.
    on["panel/report-stock"] = { c ->
        val bid = c.s("branch_id")
        val days = c.s("days").toIntOrNull()?.takeIf { it > 0 } ?: 30
        val since = LocalDate.now(BAKU).minusDays(days.toLong()).toString()
        val moves = all("stock_move").filter { it["branch_id"] == bid }
        val rows = all("ingredient").map { ing ->
            val own = moves.filter { it["ingredient_id"] == ing["id"].toString() }
            val qty = own.sumOf { n(it["qty"]) }
            val used = -own.filter { it["at"].toString().take(10) >= since && it["col"].toString().startsWith("out_") && it["col"] != "out_transfer" }
                .sumOf { n(it["qty"]) }
            val daily = used / days
            val price = n(ing["cost_per_unit"])
            mapOf("id" to ing["id"], "name" to ing["name"], "unit" to ing["unit"], "qty" to qty, "price" to price, "value" to qty * price,
                "daily" to daily, "days_left" to if (daily > 0) qty / daily else null, "last" to own.lastOrNull()?.get("at")?.toString()?.take(10).orEmpty(),
                "dead" to (qty > 0 && used == 0.0))
        }
        val counts = all("count").filter { it["branch_id"].toString() == bid && it["status"] == "done" }.map { cnt ->
            @Suppress("UNCHECKED_CAST") val amounts = (cnt["lines"] as List<Rec>).filter { it["fact"] != null }
                .map { (n(it["fact"]) - n(it["book"])) * n(it["unit_cost"]) }
            val short = -amounts.filter { it < 0 }.sum()
            val surplus = amounts.filter { it > 0 }.sum()
            mapOf("id" to cnt["id"], "at" to cnt["done_at"].toString().take(10), "lines" to amounts.size,
                "shortage" to short, "surplus" to surplus, "net" to surplus - short)
        }
        mapOf("rows" to rows, "counts" to counts, "value" to rows.sumOf { it["value"] as Double },
            "dead_value" to rows.filter { it["dead"] == true }.sumOf { it["value"] as Double },
            "negative" to rows.count { (it["qty"] as Double) < 0 })
    }
}

@Suppress("UNCHECKED_CAST") private fun poLines(po: Rec) = po["lines"] as? List<Rec> ?: emptyList()

private fun StubStore.invoice(c: Call): Rec = find("invoice", c.p["id"]) ?: notFound()

/** An invoice with its supplier, total from its lines, what is paid (with the receipt and since) and due, its documents and payments. */
private fun StubStore.invoiceView(inv: Rec): Map<String, Any?> {
    val total = (inv["lines"] as List<*>).map { JsonParser.parseString(it.toString()).asJsonObject }
        .sumOf { n(it.get("qty")?.asString) * n(it.get("unit_cost")?.asString) }
    @Suppress("UNCHECKED_CAST") val pays = inv["payments"] as? List<Rec> ?: emptyList()
    // What was paid with the receipt itself counts with the payments made on the invoice since.
    val paid = n(inv["pay_amount"]) + pays.sumOf { n(it["amount"]) }
    return mapOf("id" to inv["id"], "invoice_no" to inv["invoice_no"], "invoice_date" to inv["invoice_date"],
        "supplier_id" to inv["supplier_id"], "supplier_name" to find("supplier", inv["supplier_id"])?.get("name"),
        "total" to total, "paid" to paid, "due" to Math.round((total - paid) * 100) / 100.0,
        "files" to (inv["files"] as? List<*>).orEmpty(), "payments" to pays)
}
