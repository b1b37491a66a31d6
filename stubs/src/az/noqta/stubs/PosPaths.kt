package az.noqta.stubs

// Stands in for the back end's pos paths that the resource/verb rule cannot answer: guest visits
// by phone, reservation slots computed from the stored tables and bookings, banquet bookings
// priced from the stored menu, and the delivery board (couriers, stages, cash on hand, report).

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

internal fun StubStore.posPaths() {
    fun num(v: Any?): Double = (v as? Number)?.toDouble() ?: v?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
    fun r2(d: Double) = Math.round(d * 100) / 100.0
    fun branch(c: Call) = c.s("branch_id").ifBlank { c.who?.branchId?.toString().orEmpty() }
    fun ofBranch(r: Rec, b: String) = r["branch_id"].toString() == b
    val at = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    // ── guests ──
    on["panel/guest-log-visit"] = { c ->
        val phone = c.s("phone").filter(Char::isDigit).takeLast(9).ifEmpty { throw StubError("Enter a phone", "need_phone") }
        val g = all("guest").firstOrNull { it["phone"].toString().filter(Char::isDigit).endsWith(phone) }
            ?: add("guest", mapOf("phone" to "+994$phone", "name" to c.s("name"), "branch_id" to branch(c)))
        if (c.s("name").isNotBlank()) g["name"] = c.s("name")
        g["visit_count"] = (g["visit_count"] as? Int ?: 0) + 1
        g["total_spent"] = r2(num(g["total_spent"]) + num(c.p["amount"]))
        g["points"] = r2(num(g["points"]) + num(c.p["add_points"]))
        if (c.s("add_stamp") == "1") g["stamps"] = (g["stamps"] as? Int ?: 0) + 1
        g + ("reward_earned" to false)
    }

    // ── reservations: a slot is free while some table fits the guests and has no booking over it ──
    fun config(b: String) = all("reservation-config").lastOrNull { ofBranch(it, b) }.orEmpty()
    fun minutes(b: String) = num(config(b)["duration"]).toLong().takeIf { it > 0 } ?: 120L
    fun freeTables(b: String, start: LocalDateTime, guests: Int): List<Rec> {
        val end = start.plusMinutes(minutes(b))
        return all("table").filter { t -> ofBranch(t, b) && num(t["seats"]).let { it == 0.0 || it >= guests } }.filter { t ->
            all("reservation").none { r ->
                r["table_id"].toString() == t["id"].toString() && r["status"] != "cancelled" &&
                    LocalDateTime.parse(r["start"].toString(), at) < end && start < LocalDateTime.parse(r["end"].toString(), at)
            }
        }
    }
    on["panel/reservation-slots"] = { c ->
        val b = branch(c)
        val day = LocalDate.parse(c.s("date"))
        val from = LocalTime.parse(config(b)["time_from"]?.toString()?.ifBlank { null } ?: "12:00")
        val to = LocalTime.parse(config(b)["time_to"]?.toString()?.ifBlank { null } ?: "22:00")
        generateSequence(day.atTime(from)) { it.plusMinutes(30) }.takeWhile { it.toLocalTime() <= to && it.toLocalDate() == day }
            .mapNotNull { s ->
                val free = freeTables(b, s, c.s("guests").toIntOrNull() ?: 1)
                if (free.isEmpty()) null
                else mapOf("time" to s.toLocalTime().toString(), "start" to s.format(at), "end" to s.plusMinutes(minutes(b)).format(at), "tables" to free.map { it["id"] })
            }.toList()
    }
    on["panel/reservation-create"] = { c ->
        val b = branch(c)
        val start = LocalDateTime.parse("${c.s("date")} ${c.s("time")}", at)
        val free = freeTables(b, start, c.s("guests").toIntOrNull() ?: 1)
        val t = (if (c.s("table_id").isBlank()) free.firstOrNull() else free.firstOrNull { it["id"].toString() == c.s("table_id") })
            ?: throw StubError("This time is already taken", "slot_taken")
        add("reservation", mapOf("branch_id" to b, "date" to c.s("date"), "start" to start.format(at), "end" to start.plusMinutes(minutes(b)).format(at),
            "table_id" to t["id"], "table" to t["name"], "guests" to (c.s("guests").toIntOrNull() ?: 1), "name" to c.s("name"),
            "phone" to c.s("phone"), "comment" to c.s("comment"), "status" to "confirmed"))
    }

    // ── banquets: the cart priced from the menu, days left counted at each listing ──
    on["panel/banquet-save"] = { c ->
        val lines = cart(c).ifEmpty { throw StubError("Add at least one item", "need_items") }
        val when_ = runCatching { LocalDateTime.parse(c.s("banquet_at"), at) }.getOrNull() ?: throw StubError("Pick a date", "need_date")
        add("banquet", mapOf("branch_id" to branch(c), "name" to c.s("phone"), "phone" to c.s("phone"), "guests" to (c.s("guests").toIntOrNull() ?: 0),
            "table" to c.s("table"), "order_type" to c.s("order_type"), "sched_at" to when_.format(at), "note" to c.s("banquet_note"),
            "items" to lines, "total" to r2(lines.sumOf { num(it["price"]) * it["qty"] as Int }), "status" to "booked", "prepaid" to 0.0,
            "kitchen_sent" to (c.s("banquet_kitchen") == "1"), "created_by" to c.who?.name)).let { mapOf("id" to it["id"]) }
    }
    on["panel/banquet-list"] = { c ->
        all("banquet").filter { ofBranch(it, branch(c)) }.map { bq ->
            bq + ("days_left" to ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(bq["sched_at"].toString().take(10))).toInt())
        }
    }

    // ── delivery board ──
    fun courier(id: Any?) = find("employee", id?.toString()?.ifBlank { null })
    fun deliveries(b: String) = all("order").filter { ofBranch(it, b) && it["order_type"] == "delivery" && it["payment_status"] != "void" }
    // The delivery stage is kept in the order's status, as the courier's own screen sets it.
    fun stage(o: Rec) = o["status"]?.toString()?.takeIf { it in setOf("ready", "on_way", "delivered", "failed") } ?: "cooking"
    on["panel/delivery-list"] = { c ->
        val b = branch(c)
        val os = deliveries(b).map { o -> o + mapOf("dlv_stage" to stage(o), "courier_name" to courier(o["courier_eid"])?.get("name")) }
        val cash = os.filter { it["dlv_stage"] == "delivered" && it["payment_method"] == "cash" && it["courier_eid"] != null && it["handed_in"] != true }
            .groupBy { it["courier_eid"].toString() }.map { (eid, list) ->
                mapOf("courier_eid" to eid.toInt(), "name" to courier(eid)?.get("name"), "amount" to r2(list.sumOf { num(it["total"]) }), "orders" to list.map { it["id"] })
            }
        mapOf("orders" to os, "cash" to cash, "can_handin" to (c.who?.let { it.role != "employee" || it.staffRole == "manager" } == true),
            "couriers" to all("employee").filter { ofBranch(it, b) && it["position"] == "courier" }.map { mapOf("id" to it["id"], "name" to it["name"]) })
    }
    on["panel/delivery-assign"] = { c ->
        val eid = c.s("courier_eid").ifBlank { null }
        val cr = eid?.let { courier(it) ?: notFound() }
        c.s("ids").split(',').filter { it.isNotBlank() }.map { find("order", it) ?: notFound() }.forEach { o ->
            o["courier_eid"] = cr?.get("id")
            o["assigned_at"] = cr?.let { LocalDateTime.now().format(at) }
        }
        null
    }
    // A courier moves their own deliveries (the staff app's path); the dispatcher moves any of the board.
    val courierStatus = on.getValue("panel/delivery-status")
    fun dispatch(o: Rec, c: Call): Rec {
        val next = c.s("status")
        val from = stage(o)
        val allowed = mapOf("cooking" to setOf("ready"), "ready" to setOf("on_way", "delivered", "failed"), "on_way" to setOf("delivered", "failed"))
        if (next !in allowed[from].orEmpty()) throw StubError("Cannot go from $from to $next", "bad_stage")
        o["status"] = next
        if (next == "failed") o["dlv_reason"] = c.s("reason").ifBlank { c.s("reason_key") }
        if (next == "delivered") {
            if (c.s("pay_method").isNotBlank()) {
                @Suppress("UNCHECKED_CAST") val parts = o.getOrPut("pay_parts") { ArrayList<Rec>() } as MutableList<Rec>
                parts += linkedMapOf("method" to c.s("pay_method"), "amount" to r2(num(o["total"]) - parts.sumOf { num(it["amount"]) }))
                o["payment_status"] = "paid"; o["payment_method"] = c.s("pay_method"); o["paid_amount"] = num(o["total"]); o["remaining"] = 0.0
            }
        }
        return o
    }
    on["panel/delivery-status"] = { c ->
        val o = find("order", c.p["id"]) ?: notFound()
        if (c.who?.employeeId != null && o["courier_eid"]?.toString() == c.who.employeeId.toString()) courierStatus(c)
        else dispatch(o, c)
    }
    on["panel/delivery-report"] = { c ->
        val done = deliveries(branch(c)).map { it + ("dlv_stage" to stage(it)) }.filter { it["dlv_stage"] == "delivered" || it["dlv_stage"] == "failed" }
            .filter { o -> o["created"].toString().take(10).let { (c.s("from").isEmpty() || it >= c.s("from")) && (c.s("to").isEmpty() || it <= c.s("to")) } }
        mapOf("couriers" to done.groupBy { it["courier_eid"]?.toString() }.map { (eid, list) ->
            mapOf("courier_eid" to eid, "name" to courier(eid)?.get("name"), "delivered" to list.count { it["dlv_stage"] == "delivered" },
                "failed" to list.count { it["dlv_stage"] == "failed" }, "amount" to r2(list.filter { it["dlv_stage"] == "delivered" }.sumOf { num(it["total"]) }))
        })
    }
}
