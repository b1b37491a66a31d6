package az.noqta.stubs

// Finance paths of the stand-in: operations, P&L, 1C export, shifts and clock marks, payroll.
// Every answer is worked out from the records the app stored here.

import com.google.gson.JsonParser
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter

private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun day(v: Any?) = v?.toString().orEmpty().take(10)
private fun inRange(d: String, from: String, to: String) = (from.isEmpty() || d >= from) && (to.isEmpty() || d <= to.take(10))
private fun minute(v: Any?) = runCatching { LocalDateTime.parse(v.toString().replace(' ', 'T').take(16)) }.getOrNull()

internal fun StubStore.financePaths() {
    fun branch(c: Call, r: Map<String, Any?>) = c.s("branch_id").let { it.isEmpty() || it == "all" || r["branch_id"]?.toString() == it }
    fun name(eid: Any?) = find("employee", eid)?.get("name")?.toString().orEmpty()
    fun paidOrders(c: Call) = all("order").filter { branch(c, it) && it["payment_status"] == "paid" }

    // ── operations ──
    fun article(key: Any?) = all("fin-article").firstOrNull { it["key"] == key.toString() }
    on["panel/fin-article-save"] = { c ->
        find("fin-article", c.p["id"])?.apply { put("archived", c.s("archived") == "1") }
            ?: add("fin-article", mapOf("kind" to c.s("kind"), "name" to c.s("name"), "std" to false, "archived" to false)).also { it["key"] = "a${it["id"]}" }
    }
    on["panel/fin-op-save"] = { c ->
        val move = find("fin-op", c.p["cashmove_id"])
        if (move != null) move.putAll(mapOf("article" to c.s("article"), "article_name" to article(c.s("article"))?.get("name"), "untagged" to false))
        else add("fin-op", mapOf("branch_id" to c.s("branch_id"), "kind" to c.s("kind"), "article" to c.s("article"),
            "article_name" to (article(c.s("article"))?.get("name") ?: throw StubError("Pick an article")),
            "amount" to n(c.p["amount"]), "day" to c.s("day"), "method" to c.s("method"), "note" to c.s("note"), "by" to c.who?.name))
    }
    on["panel/fin-rec-save"] = { c ->
        val rec = find("fin-rec", c.p["id"])
        when {
            rec != null && c.s("delete") == "1" -> { all("fin-rec").remove(rec); null }
            rec != null -> rec.apply { put("active", c.s("active") == "1") }
            else -> add("fin-rec", mapOf("branch_id" to c.s("branch_id"), "kind" to c.s("kind"), "article" to c.s("article"),
                "article_name" to (article(c.s("article"))?.get("name") ?: throw StubError("Pick an article")),
                "amount" to n(c.p["amount"]), "day" to c.s("day").toIntOrNull(), "note" to c.s("note"), "active" to true))
        }
    }
    on["panel/fin-ops"] = { c ->
        val ops = all("fin-op").filter { branch(c, it) && inRange(day(it["day"]), c.s("from"), c.s("to")) }
        mapOf("ops" to ops.filter { it["untagged"] != true }, "untagged" to ops.filter { it["untagged"] == true },
            "recurring" to all("fin-rec").filter { branch(c, it) }, "articles" to all("fin-article"),
            "shift_open" to all("cash_shift").any { branch(c, it) && it["status"] == "open" })
    }

    // ── P&L: paid orders by month, operations by article ──
    on["panel/pnl"] = { c ->
        val from = YearMonth.parse(c.s("from")); val to = YearMonth.parse(c.s("to"))
        val months = generateSequence(from) { it.plusMonths(1) }.takeWhile { it <= to }.map { it.toString() }.toList()
        fun byMonth(rs: List<Map<String, Any?>>, at: String, v: (Map<String, Any?>) -> Double) =
            months.associateWith { m -> r2(rs.filter { it[at].toString().startsWith(m) }.sumOf(v)) }
        fun perArticle(kind: String) = all("fin-op").filter { branch(c, it) && it["kind"] == kind && it["untagged"] != true }
            .groupBy { it["article_name"].toString() }.map { (n, rs) -> mapOf("name" to n, "m" to byMonth(rs, "day") { n(it["amount"]) }) }
        val revenue = byMonth(paidOrders(c), "created") { n(it["total"]) }
        val other = perArticle("income"); val exp = perArticle("expense")
        fun sumOf(l: List<Map<String, Any?>>, m: String) = l.sumOf { n((it["m"] as Map<*, *>)[m]) }
        val income = months.associateWith { r2(revenue.getValue(it) + sumOf(other, it)) }
        val zero = months.associateWith { 0.0 }
        mapOf("months" to months, "other_income" to other, "expenses" to exp, "can_all" to (c.who?.role == "owner"),
            "lines" to mapOf("revenue" to revenue, "returns" to zero, "income" to income, "cogs" to zero, "staff_meals" to zero,
                "writeoffs" to zero, "stocktake" to zero, "gross" to income, "labor" to zero,
                "profit" to months.associateWith { r2(income.getValue(it) - sumOf(exp, it)) }, "purchases" to zero, "bills" to zero))
    }

    // ── 1C: company details and the export of the period ──
    on["panel/acc-company"] = { c ->
        val co = all("acc-company").firstOrNull()
        if (c.method == "POST") (co ?: add("acc-company", emptyMap())).apply { put("name", c.s("name")); put("voen", c.s("voen")) }
        else co ?: emptyMap<String, Any?>()
    }
    on["panel/acc-export"] = { c ->
        val orders = paidOrders(c).filter { inRange(day(it["created"]), c.s("from"), c.s("to")) }
        val days = orders.groupBy { day(it["created"]) }.map { (d, os) -> mapOf("day" to d, "branch" to c.s("branch_id"), "orders" to os.size,
            "total" to r2(os.sumOf { n(it["total"]) }), "cash" to r2(os.filter { it["payment_method"] == "cash" }.sumOf { n(it["total"]) })) }
        val co = all("acc-company").firstOrNull() ?: emptyMap<String, Any?>()
        val revenue = r2(orders.sumOf { n(it["total"]) })
        if (c.s("format") == "xml") ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Export from=\"${c.s("from")}\" to=\"${c.s("to")}\">" +
            "<Company name=\"${co["name"] ?: ""}\" voen=\"${co["voen"] ?: ""}\"/>" +
            days.joinToString("") { "<Day date=\"${it["day"]}\" orders=\"${it["orders"]}\" total=\"${it["total"]}\"/>" } + "</Export>").toByteArray()
        else mapOf("from" to c.s("from"), "to" to c.s("to"), "company" to co, "branches" to all("branch").filter { branch(c, mapOf("branch_id" to it["id"])) }.map { it["title"] },
            "summary" to mapOf("revenue" to revenue, "orders" to orders.size), "days" to days)
    }

    // ── shifts and clock marks ──
    fun withName(r: Map<String, Any?>) = r + ("employee_name" to name(r["employee_id"]))
    on["panel/shift-list"] = { c -> all("shift").filter { branch(c, it) }.map(::withName) }
    on["panel/timeclock-add"] = { c -> add("timeclock", mapOf("branch_id" to (find("employee", c.p["employee_id"])?.get("branch_id") ?: c.who?.branchId),
        "employee_id" to c.s("employee_id"), "clock_in" to c.s("clock_in"), "clock_out" to c.s("clock_out"), "reason" to c.s("reason"))) }
    on["panel/timeclock-edit"] = { c ->
        (find("timeclock", c.p["id"]) ?: notFound()).apply {
            put("edited", mapOf("by" to c.who?.name, "at" to LocalDateTime.now(BAKU).format(STAMP), "reason" to c.s("reason"),
                "orig_in" to get("clock_in"), "orig_out" to get("clock_out")))
            put("clock_in", c.s("clock_in")); put("clock_out", c.s("clock_out"))
        }
    }
    on["panel/timeclock-list"] = { c ->
        all("timeclock").filter { branch(c, it) && inRange(day(it["clock_in"]), c.s("from"), c.s("to")) }.map { m ->
            val ci = minute(m["clock_in"]); val co = minute(m["clock_out"])
            val sh = all("shift").firstOrNull { it["employee_id"].toString() == m["employee_id"].toString() && it["date"] == day(m["clock_in"]) }
            val late = if (sh != null && ci != null) Duration.between(LocalDate.parse(day(m["clock_in"])).atTime(java.time.LocalTime.parse(sh["start_time"].toString())), ci).toMinutes() else 0
            withName(m) + mapOf("date" to day(m["clock_in"]), "scheduled" to sh?.let { "${it["start_time"]}–${it["end_time"]}" }.orEmpty(),
                "status" to when { co == null -> "in_progress"; sh == null -> "unscheduled"; late > 5 -> "late"; else -> "on_time" },
                "late_min" to late) + (if (ci != null && co != null) mapOf("hours" to r2(Duration.between(ci, co).toMinutes() / 60.0)) else emptyMap())
        }
    }

    // ── payroll: the draft of a period from adjustments, closed sheets and their payments ──
    on["panel/pay-adjust"] = { c ->
        if (c.s("delete") == "1") { if (!all("pay-adjust").removeIf { it["id"].toString() == c.s("id") }) notFound(); null }
        else add("pay-adjust", mapOf("employee_id" to c.s("employee_id"), "name" to name(c.p["employee_id"]), "kind" to c.s("kind"),
            "amount" to n(c.p["amount"]), "day" to c.s("day"), "note" to c.s("note"), "by" to c.who?.name,
            "branch_id" to find("employee", c.p["employee_id"])?.get("branch_id")))
    }
    fun draft(c: Call, from: String, to: String, withhold: Map<String, Double> = emptyMap()): List<Map<String, Any?>> =
        all("employee").filter { branch(c, it) }.map { e ->
            val adj = all("pay-adjust").filter { it["employee_id"].toString() == e["id"].toString() && inRange(day(it["day"]), from, to) }
            val bonus = r2(adj.filter { it["kind"] == "bonus" }.sumOf { n(it["amount"]) })
            val fine = r2(adj.filter { it["kind"] == "fine" }.sumOf { n(it["amount"]) })
            val gross = r2(bonus - fine); val w = withhold[e["id"].toString()] ?: 0.0
            mapOf("employee_id" to e["id"], "name" to e["name"], "bonus" to bonus, "fine" to fine, "gross" to gross,
                "withhold" to w, "to_pay" to r2(gross - w), "paid" to 0.0, "debt" to 0.0)
        }
    fun totals(lines: List<Map<String, Any?>>) = listOf("gross", "tips", "withhold", "to_pay", "paid").associateWith { k -> r2(lines.sumOf { n(it[k]) }) }
    on["panel/payroll-get"] = { c ->
        val (from, to) = c.s("from") to c.s("to")
        val lines = draft(c, from, to)
        val sheets = all("payroll-sheet").filter { branch(c, it) }
        mapOf("from" to from, "to" to to, "lines" to lines, "totals" to totals(lines), "sheets" to sheets,
            "overlap" to sheets.filter { it["from"].toString() <= to && it["to"].toString() >= from },
            "adjust" to all("pay-adjust").filter { branch(c, it) && inRange(day(it["day"]), from, to) },
            "employees" to all("employee").filter { branch(c, it) }.map { mapOf("id" to it["id"], "name" to it["name"]) })
    }
    on["panel/payroll-close"] = { c ->
        val w = JsonParser.parseString(c.s("withhold").ifBlank { "{}" }).asJsonObject.entrySet().associate { it.key to it.value.asDouble }
        val lines = draft(c, c.s("from"), c.s("to"), w).map { LinkedHashMap(it) }
        add("payroll-sheet", mapOf("branch_id" to c.s("branch_id"), "from" to c.s("from"), "to" to c.s("to"), "by" to c.who?.name,
            "closed_at" to LocalDateTime.now(BAKU).format(STAMP), "lines" to lines, "totals" to totals(lines), "pays" to ArrayList<Any?>()))
    }
    on["panel/payroll-pay"] = { c ->
        val sheet = find("payroll-sheet", c.p["id"]) ?: notFound()
        @Suppress("UNCHECKED_CAST") val lines = sheet["lines"] as List<MutableMap<String, Any?>>
        val line = lines.firstOrNull { it["employee_id"].toString() == c.s("employee_id") } ?: notFound()
        line["paid"] = r2(n(line["paid"]) + n(c.p["amount"]))
        sheet["totals"] = totals(lines)
        @Suppress("UNCHECKED_CAST") (sheet["pays"] as MutableList<Any?>) += mapOf("at" to LocalDateTime.now(BAKU).format(STAMP),
            "name" to line["name"], "amount" to n(c.p["amount"]), "method" to c.s("method"), "by" to c.who?.name)
        sheet
    }
}
