package az.noqta.stubs

// Stands in for the back end's reports (panel/report-*, *-report, tips, ABC/XYZ, staff KPI,
// analytics) and the reviews switch. Every figure is summed from what the app stored: orders (with
// their lines, payment, tip and void), write-offs, tip weights and payouts, reviews.

import java.time.LocalDate
import java.time.LocalDateTime

internal fun StubStore.statsPaths() {
    fun num(v: Any?): Double = (v as? Number)?.toDouble() ?: v?.toString()?.toDoubleOrNull() ?: 0.0
    fun day(r: Rec) = r["created"]?.toString().orEmpty().take(10)
    fun inPeriod(c: Call, r: Rec): Boolean {
        val b = c.s("branch_id")
        return (b.isEmpty() || r["branch_id"]?.toString() == b) &&
            (c.s("from").isEmpty() || day(r) >= c.s("from")) && (c.s("to").isEmpty() || day(r) <= c.s("to"))
    }
    fun orders(c: Call) = all("order").filter { inPeriod(c, it) }
    fun paid(c: Call) = orders(c).filter { it["payment_status"] == "paid" }
    @Suppress("UNCHECKED_CAST") fun lines(o: Rec) = (o["items"] as? List<Rec>).orEmpty()
    fun qty(l: Rec) = num(l["qty"])
    fun amount(l: Rec) = num(l["price"]) * qty(l)
    fun total(os: List<Rec>) = r2(os.sumOf { num(it["total"]) })
    fun share(v: Double, of: Double) = if (of > 0) r2(v / of * 100) else 0.0
    fun who(o: Rec) = o["employee_name"]?.toString() ?: ""
    fun byEmployee(os: List<Rec>) = os.groupBy(::who).map { (n, g) ->
        mapOf("name" to n, "bills" to g.size, "revenue" to total(g), "orders" to g.size)
    }
    fun items(os: List<Rec>): List<Map<String, Any?>> {
        val rev = os.sumOf { o -> lines(o).sumOf(::amount) }
        return os.flatMap(::lines).groupBy { it["title"].toString() }.map { (t, ls) ->
            val q = ls.sumOf(::qty); val a = r2(ls.sumOf(::amount))
            mapOf("title" to t, "cat" to "", "qty" to q, "revenue" to a, "share" to share(a, rev), "avg_price" to if (q > 0) r2(a / q) else 0.0)
        }.sortedByDescending { it["revenue"] as Double }
    }

    on["panel/report-sales"] = { c ->
        val p = paid(c); val t = total(p)
        fun group(key: String, k: (Rec) -> Any?) = p.groupBy(k).map { (v, g) ->
            mapOf(key to v, "bills" to g.size, "revenue" to total(g), "avg" to r2(total(g) / g.size), "share" to share(total(g), t))
        }
        mapOf(
            "total" to t, "bills" to p.size, "avg" to if (p.isEmpty()) 0.0 else r2(t / p.size),
            "discounts" to r2(p.sumOf { num(it["discount"]) }), "items" to items(p),
            "categories" to emptyList<Any>(),
            "hours" to group("hour") { it["created"].toString().substring(11, 13).toInt() },
            "weekdays" to group("dow") { LocalDate.parse(day(it)).dayOfWeek.value }.map { w ->
                val days = p.filter { LocalDate.parse(day(it)).dayOfWeek.value == w["dow"] }.map(::day).distinct().size
                w + mapOf("days" to days, "per_day" to r2(num(w["revenue"]) / days))
            },
            "employees" to group("name", ::who).map { e -> e + ("items" to p.filter { who(it) == e["name"] }.sumOf { lines(it).sumOf(::qty) }) },
            "types" to group("type") { it["order_type"] },
        )
    }

    on["panel/analytics-summary"] = { c ->
        val from = LocalDate.now(BAKU).minusDays((c.s("days").toLongOrNull() ?: 30) - 1).toString()
        val p = all("order").filter { it["payment_status"] == "paid" && day(it) >= from &&
            (c.s("branch_id").isEmpty() || it["branch_id"]?.toString() == c.s("branch_id")) }
        fun pay(m: String) = total(p.filter { it["payment_method"] == m })
        mapOf(
            "daily" to p.groupBy(::day).toSortedMap().map { (d, g) ->
                mapOf("date" to d, "revenue" to total(g), "orders" to g.size, "profit" to total(g), "labor_cost" to 0.0) },
            "branches" to p.groupBy { it["branch_id"].toString() }.map { (b, g) ->
                mapOf("id" to b, "title" to find("branch", b)?.get("title"), "revenue" to total(g), "profit" to total(g),
                    "labor_cost" to 0.0, "orders" to g.size, "avg_check" to r2(total(g) / g.size)) },
            "top_items" to items(p).take(10), "employees" to byEmployee(p), "labor_cost" to 0.0,
            "payment_cash" to pay("cash"), "payment_card" to pay("card"), "payment_cert" to pay("cert"),
            "payment_unpaid" to total(orders(c).filter { it["payment_status"] == "unpaid" && day(it) >= from }),
        )
    }

    // Cancels: the voided orders' lines and the lines cancelled from orders with a reason (kept under
    // "order_cancel"); write-offs: the stored write-off records (each stock adjustment keeps one).
    on["panel/cancel-report"] = { c ->
        val os = orders(c)
        val voided = os.filter { it["payment_status"] == "void" }.flatMap { o ->
            lines(o).map { l -> mapOf("at" to o["created"], "order_id" to o["id"], "check_id" to o["id"].toString(),
                "table" to o["table"], "title" to l["title"], "kind" to "cancel", "qty" to qty(l), "amount" to r2(amount(l)),
                "reason" to o["void_reason"], "by" to o["void_by"], "writeoff" to false) }
        }
        val items = all("order_cancel").mapNotNull { x -> os.firstOrNull { it["id"] == x["order_id"] }?.let { o ->
            mapOf("at" to (x["at"] ?: o["created"]), "order_id" to o["id"], "check_id" to o["id"].toString(), "table" to o["table"],
                "title" to x["title"], "kind" to "cancel", "qty" to num(x["qty"]), "amount" to r2(num(x["price"]) * num(x["qty"])),
                "reason" to x["reason"].toString().ifBlank { x["reason_key"].toString() }, "by" to x["by"], "writeoff" to (x["writeoff"] == true))
        } }
        val rows = voided + items
        val sum = r2(rows.sumOf { num(it["amount"]) })
        fun byReason(rs: List<Map<String, Any?>>) = rs.groupBy { it["reason"].toString() }.map { (n, g) -> mapOf("name" to n, "amount" to r2(g.sumOf { num(it["amount"]) })) }
        mapOf("rows" to rows, "count" to rows.size, "sum" to sum, "writeoff_sum" to r2(rows.filter { it["writeoff"] == true }.sumOf { num(it["amount"]) }),
            "return_sum" to 0.0, "margin" to sum, "by_order_reason" to byReason(voided), "by_item_reason" to byReason(items))
    }
    on["panel/writeoff-report"] = { c ->
        val rows = all("writeoff").filter { inPeriod(c, it) }.map { it + ("at" to it["created"]) }
        fun by(k: String) = rows.groupBy { it[k].toString() }.map { (n, g) -> mapOf("name" to n, "amount" to r2(g.sumOf { num(it["amount"]) })) }
        mapOf("rows" to rows, "count" to rows.size, "sum" to r2(rows.sumOf { num(it["amount"]) }), "order_sum" to 0.0,
            "return_sum" to 0.0, "by_reason" to by("reason"), "by_person" to by("by"))
    }

    // Tips: the tips paid with orders; card tips go to the pool, shared by the employees' weights.
    fun tipped(c: Call) = paid(c).filter { num(it["tip"]) > 0 }
    on["panel/tips-report"] = { c ->
        val t = tipped(c)
        fun sum(g: List<Rec>, m: String?) = r2(g.filter { m == null || it["payment_method"] == m }.sumOf { num(it["tip"]) })
        mapOf("waiters" to t.groupBy(::who).map { (w, g) ->
            mapOf("waiter" to w, "bills" to g.size, "cash" to sum(g, "cash"), "card" to sum(g, "card"), "total" to sum(g, null)) },
            "cash" to sum(t, "cash"), "card" to sum(t, "card"), "total" to sum(t, null))
    }
    on["panel/tip-pool-weights"] = { c ->
        c.p.forEach { (k, v) -> Regex("""weights\[(\d+)]""").find(k)?.let { find("employee", it.groupValues[1])?.put("tip_weight", num(v)) } }
        null
    }
    on["panel/tip-pool"] = { c ->
        val emps = all("employee").filter { c.s("branch_id").isEmpty() || it["branch_id"]?.toString() == c.s("branch_id") }
        fun w(e: Rec) = (e["tip_weight"] as? Double) ?: 1.0
        val days = tipped(c).filter { it["payment_method"] == "card" }.groupBy(::day).toSortedMap().map { (d, g) ->
            val pool = r2(g.sumOf { num(it["tip"]) })
            d to pool
        }
        val weight = emps.sumOf(::w)
        fun shareOf(e: Rec, pool: Double) = if (weight > 0) r2(pool * w(e) / weight) else 0.0
        mapOf(
            "can_config" to true, "can_pay" to true, "unassigned" to if (weight > 0) 0.0 else days.sumOf { it.second },
            "employees" to emps.map { e ->
                val accrued = r2(days.sumOf { shareOf(e, it.second) })
                val paidOut = r2(all("tip-payout").filter { it["employee_id"].toString() == e["id"].toString() }.sumOf { num(it["amount"]) })
                mapOf("id" to e["id"], "name" to e["name"], "weight" to w(e), "hours" to 0.0, "accrued" to accrued,
                    "cash_kept" to 0.0, "paid" to paidOut, "balance" to r2(accrued - paidOut))
            },
            "days" to days.map { (d, pool) -> mapOf("day" to d, "pool" to pool, "unassigned" to (weight <= 0),
                "shares" to emps.map { mapOf("name" to it["name"], "hours" to 0.0, "share" to shareOf(it, pool)) }) },
        )
    }
    on["panel/tip-payout"] = { c ->
        if (num(c.p["amount"]) <= 0) throw StubError("Enter an amount", "bad_amount")
        add("tip-payout", mapOf("employee_id" to c.s("employee_id"), "amount" to num(c.p["amount"]), "method" to c.s("method"),
            "branch_id" to c.s("branch_id"), "created" to LocalDateTime.now(BAKU).toString()))
    }

    // Kitchen: the lines sent to the kitchen; a line's time is its stored cook seconds.
    on["panel/kitchen-report"] = { c ->
        val ls = orders(c).flatMap(::lines).filter { it["nokitchen"] != true }
        fun stats(g: List<Rec>): Map<String, Any?> {
            val s = g.map { num(it["sec"]) }.sorted()
            return mapOf("count" to g.size, "avg" to if (s.isEmpty()) 0.0 else s.average(), "median" to (s.getOrNull(s.size / 2) ?: 0.0),
                "max" to (s.maxOrNull() ?: 0.0))
        }
        stats(ls) + mapOf("order_avg" to 0.0, "auto" to 0,
            "by_dish" to ls.groupBy { it["title"].toString() }.map { (t, g) -> stats(g) + ("name" to t) },
            "by_dept" to emptyList<Any>(), "by_cook" to emptyList<Any>(), "by_hour" to emptyList<Any>(), "slowest" to emptyList<Any>())
    }

    // ABC by the share of revenue (or quantity), XYZ by the weekly spread, over the stored orders.
    on["panel/abc-xyz-limits"] = { c -> all("abc-xyz-limits").apply { clear(); add(c.p.toMutableMap()) }; null }
    on["panel/abc-xyz"] = { c ->
        val lim = all("abc-xyz-limits").lastOrNull()
        fun l(k: String, d: Double) = lim?.get(k)?.toString()?.toDoubleOrNull() ?: d
        val (a, b, x, y) = listOf(l("a", 80.0), l("b", 95.0), l("x", 10.0), l("y", 25.0))
        val p = paid(c)
        val measure = if (c.s("measure") == "qty") "qty" else "revenue"
        val it0 = items(p)
        val total = it0.sumOf { num(it[measure]) }
        val weeks = p.map { LocalDate.parse(day(it)).toEpochDay() / 7 }.distinct().sorted()
        var cum = 0.0
        val rows = it0.sortedByDescending { num(it[measure]) }.map { r ->
            val sh = share(num(r[measure]), total); cum += sh
            val wk = weeks.map { w -> p.filter { LocalDate.parse(day(it)).toEpochDay() / 7 == w }.flatMap(::lines)
                .filter { it["title"] == r["title"] }.sumOf(::qty) }
            val mean = wk.average()
            val cv = if (weeks.size >= 2 && mean > 0) r2(Math.sqrt(wk.sumOf { (it - mean) * (it - mean) } / wk.size) / mean * 100) else null
            r + mapOf("profit" to r["revenue"], "share" to sh, "cum" to r2(cum), "unit" to "",
                "abc" to if (cum - sh < a) "A" else if (cum - sh < b) "B" else "C", "weeks" to wk,
                "cv" to cv, "xyz" to cv?.let { if (it <= x) "X" else if (it <= y) "Y" else "Z" }.orEmpty())
        }
        mapOf("kind" to c.s("kind").ifBlank { "dishes" }, "measure" to measure, "total" to total, "rows" to rows, "weeks" to weeks,
            "limits" to mapOf("a" to a, "b" to b, "x" to x, "y" to y), "can_config" to true,
            "matrix" to mapOf("groups" to listOf("A", "B", "C").associateWith { g -> rows.filter { it["abc"] == g }
                .let { mapOf("n" to it.size, "sum" to it.sumOf { r -> num(r[measure]) }) } },
                "cells" to rows.groupBy { "${it["abc"]}${it["xyz"]}" }.mapValues { it.value.size }))
    }

    on["panel/staff-kpi"] = { c ->
        val os = orders(c)
        mapOf("rows" to os.filter { it["payment_status"] == "paid" }.groupBy(::who).map { (n, g) ->
            val void = os.filter { who(it) == n && it["payment_status"] == "void" }
            mapOf("name" to n, "bills" to g.size, "revenue" to total(g), "avg_check" to r2(total(g) / g.size),
                "items_per_bill" to r2(g.sumOf { lines(it).sumOf(::qty) } / g.size), "tips" to r2(g.sumOf { num(it["tip"]) }),
                "discounts" to r2(g.sumOf { num(it["discount"]) }), "cancels" to void.size, "cancel_sum" to total(void))
        })
    }

    on["panel/report-foodcost"] = { c ->
        mapOf("mode" to "period", "revenue" to total(paid(c)), "rows" to emptyList<Any>(), "counts" to all("count").filter { inPeriod(c, it) },
            "totals" to mapOf("theory" to 0.0, "fact" to 0.0, "diff" to 0.0))
    }

    // Guests: the orders that carry a phone, by month, by visit count, and those gone longer than churn days.
    on["panel/report-guests"] = { c ->
        val churn = c.s("churn").toLongOrNull() ?: 60
        val os = all("order").filter { it["payment_status"] == "paid" && it["phone"].toString().isNotBlank() &&
            (c.s("branch_id").isEmpty() || it["branch_id"]?.toString() == c.s("branch_id")) }
        val guests = os.groupBy { it["phone"].toString() }
        val first = guests.mapValues { g -> g.value.minOf(::day) }
        val last = guests.mapValues { g -> g.value.maxOf(::day) }
        val edge = LocalDate.now(BAKU).minusDays(churn).toString()
        val lost = guests.keys.filter { last.getValue(it) < edge }
        mapOf(
            "total" to guests.size, "active" to guests.size - lost.size, "churned" to lost.size,
            "churn_rate" to share(lost.size.toDouble(), guests.size.toDouble()),
            "repeat_rate" to share(guests.count { it.value.size > 1 }.toDouble(), guests.size.toDouble()), "churn_days" to churn,
            "months" to os.groupBy { day(it).take(7) }.toSortedMap().map { (m, g) ->
                val ph = g.map { it["phone"].toString() }.distinct()
                mapOf("month" to m, "new" to ph.count { first.getValue(it).take(7) == m }, "returning" to ph.count { first.getValue(it).take(7) < m },
                    "visits" to g.size, "amount" to total(g)) },
            "freq" to guests.values.groupingBy { g -> when (g.size) { 1 -> "1"; in 2..3 -> "2-3"; in 4..9 -> "4-9"; else -> "10+" } }.eachCount(),
            "cohorts" to emptyList<Any>(),
            "lost" to lost.map { ph -> mapOf("phone" to ph, "name" to "", "visits" to guests.getValue(ph).size,
                "spent" to total(guests.getValue(ph)), "last" to last.getValue(ph)) },
        )
    }

    // The public reviews switch lives on the venue's subdomain record, which panel/desktop-info shows.
    on["panel/reviews-toggle"] = { c ->
        (all("subdomain").lastOrNull() ?: throw StubError("No subdomain", "no_subdomain"))["reviews_enabled"] = c.s("enabled").toIntOrNull() ?: 0
        null
    }
    // The receipts archive: the stored orders of the branches the caller sees, newest first, 20 a page.
    on["panel/order-archive"] = { c ->
        val seen = all("branch").filter { c.who!!.role == "owner" || it["id"] == c.who.branchId }
        val q = c.s("q").lowercase()
        val os = all("order").filter { o ->
            inPeriod(c, o) && seen.any { it["id"].toString() == o["branch_id"]?.toString() } &&
                (c.s("status").isEmpty() || o["payment_status"] == c.s("status")) &&
                (q.isEmpty() || listOf("id", "name", "phone").any { o[it]?.toString().orEmpty().lowercase().contains(q) })
        }.sortedByDescending { it["created"].toString() }
        val page = (c.s("page").toIntOrNull() ?: 1).coerceAtLeast(1)
        fun sum(st: String) = os.filter { it["payment_status"] == st }
        mapOf(
            "rows" to os.drop((page - 1) * 20).take(20).map { o ->
                o.filterKeys { it != "items" } + mapOf(
                    "branch_title" to find("branch", o["branch_id"])?.get("title"),
                    "lines" to lines(o).map { mapOf("title" to it["title"], "qty" to qty(it), "price" to num(it["price"])) })
            },
            "totals" to listOf("paid", "unpaid", "void").flatMap { st -> listOf("${st}_count" to sum(st).size, "${st}_sum" to total(sum(st))) }.toMap(),
            "more" to (os.size > page * 20),
            "branches" to seen.map { mapOf("id" to it["id"], "title" to it["title"]) },
        )
    }

    // Discounts: the paid orders' stored discounts, by kind, by who gave them, by day and per bill.
    on["panel/discount-report"] = { c ->
        val p = paid(c); val with = p.filter { num(it["discount"]) > 0 }
        fun kind(o: Rec) = o["discount_kind"]?.toString()?.ifBlank { null } ?: "bill"
        fun disc(os: List<Rec>) = r2(os.sumOf { num(it["discount"]) })
        val sum = disc(with); val gross = r2(total(p) + sum)
        mapOf(
            "discounts" to mapOf(
                "total" to sum, "pct" to share(sum, gross), "bills_with" to with.size, "bills" to p.size, "revenue" to total(p),
                "kinds" to with.groupBy(::kind).mapValues { (_, g) -> mapOf("n" to g.size, "sum" to disc(g)) },
                "rules" to emptyList<Any>(),
                "people" to with.groupBy(::who).map { (n, g) -> mapOf("name" to n, "n" to g.size, "sum" to disc(g), "reasons" to emptyList<Any>()) },
                "days" to with.groupBy(::day).toSortedMap().map { (d, g) -> mapOf("day" to d, "sum" to disc(g)) },
                "list" to with.map { o -> mapOf("id" to o["id"], "at" to o["created"], "name" to o["name"], "employee" to who(o),
                    "kinds" to listOf(kind(o)), "gross" to r2(num(o["total"]) + num(o["discount"])), "discount" to num(o["discount"]),
                    "total" to num(o["total"]), "by" to who(o), "reason" to o["discount_reason"]) },
            ),
            "bonuses" to emptyMap<String, Any?>(),
        )
    }
    if ("panel/desktop-info" !in on) on["panel/desktop-info"] = { _ ->
        mapOf("region" to mapOf("symbol" to "₼"), "subdomain" to (all("subdomain").lastOrNull() ?: emptyMap<String, Any?>()))
    }
    if ("panel/receipt-data" !in on) on["panel/receipt-data"] = { c ->
        val o = order(c)
        mapOf("id" to o["id"], "kind" to c.s("kind"), "sum" to o["total"],
            "lines" to lines(o).map { mapOf("title" to it["title"], "qty" to it["qty"], "sum" to r2(amount(it))) })
    }
}
