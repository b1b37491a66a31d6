/*
 * Registers handlers in the store's route map, each turning a Call into its answer while reading
 * and changing the store's shared records (guest, order, table, reservation, banquet, employee and
 * others) in place through all, add and find. A call's branch is its branch_id parameter, else the
 * signed-in caller's branch. A guest is matched on the last nine digits of a phone, so "+994 50
 * 123 45 67" and "501234567" find the same record. The handlers for panel/guest-card and
 * panel/delivery-status wrap the ones already in the map, fetched with getValue, so those routes
 * must be registered before this function runs. A table counts as busy when a booking that is not
 * cancelled starts before the new end and ends after the new start, so back-to-back bookings do
 * not clash; failures are raised as StubError with a message and a code.
 */
package az.noqta.stubs

// Stands in for the back end's pos paths that the resource/verb rule cannot answer: guest visits
// by phone, reservation slots computed from the stored tables and bookings, banquet bookings
// priced from the stored menu, and the delivery board (couriers, stages, cash on hand, report).

import com.google.gson.Gson
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

internal fun StubStore.posPaths() {
    fun branch(c: Call) = c.s("branch_id").ifBlank { c.who?.branchId?.toString().orEmpty() }
    fun ofBranch(r: Rec, b: String) = r["branch_id"].toString() == b
    // Times come in to the minute; they are kept and answered with seconds, as a DATETIME column is.
    val at = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    // ── guests ──
    on["panel/guest-log-visit"] = { c ->
        val phone = c.s("phone").filter(Char::isDigit).takeLast(9).ifEmpty { throw StubError("Enter a phone", "need_phone") }
        val g = all("guest").firstOrNull { it["phone"].toString().filter(Char::isDigit).endsWith(phone) }
            ?: add("guest", mapOf("phone" to "+994$phone", "name" to c.s("name"), "branch_id" to branch(c)))
        if (c.s("name").isNotBlank()) g["name"] = c.s("name")
        g["visit_count"] = (g["visit_count"] as? Int ?: 0) + 1
        g["total_spent"] = r2(n(g["total_spent"]) + n(c.p["amount"]))
        g["points"] = r2(n(g["points"]) + n(c.p["add_points"]))
        if (c.s("add_stamp") == "1") g["stamps"] = (g["stamps"] as? Int ?: 0) + 1
        g + ("reward_earned" to false)
    }

    // A guest card is also looked up by phone; a guest is added by phone alone (or found again by it).
    val card = on.getValue("panel/guest-card")
    on["panel/guest-card"] = { c -> if (c.s("id").isBlank() && c.s("phone").isNotBlank()) card(Call(c.path, c.method, c.p + ("id" to (byPhone(c.p["phone"]) ?: notFound())["id"]), c.who, c.token)) else card(c) }
    on["panel/guest-quick-add"] = { c ->
        byPhone(c.p["phone"]) ?: add("guest", mapOf("phone" to "+994${c.s("phone").filter(Char::isDigit).takeLast(9)}", "name" to c.s("name"),
            "branch_id" to branch(c), "visit_count" to 0, "total_spent" to 0.0))
    }

    // A shop's client by phone: the stored guest with its balance, at the loyalty level its spending has reached.
    on["shop/client-lookup"] = { c -> byPhone(c.p["phone"])?.let { g -> val lv = cardLevel(g)
        mapOf("name" to g["name"], "client" to g + mapOf("level" to (lv?.get("k") ?: 0), "level_name" to lv?.get("name"), "level_pct" to (lv?.get("pct") ?: 0.0))) } ?: notFound() }
    // The shop's client levels are the loyalty card's.
    on["shop/settings"] = { _ -> mapOf("levels" to cardLevels()) }

    // A shop's held sale: kept on its order until the day it is held to, which is the answer.
    on["shop/hold-save"] = { c ->
        val o = find("order", c.p["order_id"]) ?: notFound()
        val until = LocalDate.now(BAKU).plusDays(c.s("days").toLongOrNull()?.takeIf { it > 0 } ?: throw StubError("Pick the days", "need_days"))
        o.putAll(mapOf("hold_until" to until.toString(), "hold_phone" to c.s("phone"), "hold_name" to c.s("name")))
        until.toString()
    }

    // A clothing shop's models: the branch's stored menu items that name a model, grouped by it; each item
    // is the model's cell of its size and colour, with its own id, price and stock.
    on["shop/models"] = { c ->
        val b = branch(c)
        fun f(r: Rec, k: String) = r[k]?.toString()?.trim().orEmpty()
        val items = all("menu").filter { (it["branch_id"] == null || ofBranch(it, b)) && f(it, "model").isNotEmpty() }
        mapOf("models" to items.groupBy { f(it, "model") }.map { (model, ms) ->
            mapOf("id" to ms.first()["id"], "title_az" to model, "title_en" to model, "title_ru" to model,
                "sizes" to ms.map { f(it, "size") }.distinct(), "colors" to ms.map { f(it, "color") }.distinct(),
                "cells" to ms.map { mapOf("menu_id" to it["id"], "size" to f(it, "size"), "color" to f(it, "color"),
                    "price" to n(it["price"]), "qty" to n(it["goods_qty"]), "barcode" to f(it, "barcode")) })
        })
    }

    // ── reservations: a slot is free while some table fits the guests and has no booking over it ──
    fun config(b: String) = all("reservation-config").lastOrNull { ofBranch(it, b) }.orEmpty()
    fun minutes(b: String) = n(config(b)["duration"]).toLong().takeIf { it > 0 } ?: 120L
    fun freeTables(b: String, start: LocalDateTime, guests: Int): List<Rec> {
        val end = start.plusMinutes(minutes(b))
        return all("table").filter { t -> ofBranch(t, b) && n(t["seats"]).let { it == 0.0 || it >= guests } }.filter { t ->
            all("reservation").none { r ->
                r["table_id"].toString() == t["id"].toString() && r["status"] != "cancelled" &&
                    LocalDateTime.parse(r["start"].toString(), AT) < end && start < LocalDateTime.parse(r["end"].toString(), AT)
            }
        }
    }
    // The settings are one record a branch; the form's JSON fields are kept as lists and maps.
    on["panel/reservation-config-save"] = { c ->
        val b = branch(c)
        val rec = all("reservation-config").lastOrNull { ofBranch(it, b) } ?: add("reservation-config", mapOf("branch_id" to b))
        (c.p - "id").forEach { (k, v) -> rec[k] = if (k in setOf("hours", "closed_dates", "duration_rules", "pay_days", "pay_zones")) Gson().fromJson(v.toString(), Any::class.java) else v }
        rec
    }
    on["panel/reservation-slots"] = { c ->
        val b = branch(c)
        val day = LocalDate.parse(c.s("date"))
        // The day's opening hours from the settings (a day without a window is closed), else 12:00-22:00.
        val hours = (config(b)["hours"] as? Map<*, *>)?.get(day.dayOfWeek.value.toString())?.let { (it as List<*>).firstOrNull() as? List<*> ?: return@let listOf(null, null) }
        val open = hours == null || hours[0] != null
        val from = LocalTime.parse(hours?.get(0)?.toString() ?: config(b)["time_from"]?.toString()?.ifBlank { null } ?: "12:00")
        val to = LocalTime.parse(hours?.get(1)?.toString() ?: config(b)["time_to"]?.toString()?.ifBlank { null } ?: "22:00")
        val step = n(config(b)["slot_step"]).toLong().takeIf { it > 0 } ?: 30L
        generateSequence(day.atTime(from)) { it.plusMinutes(step) }.takeWhile { open && it.toLocalTime() <= to && it.toLocalDate() == day }
            .mapNotNull { s ->
                val free = freeTables(b, s, c.s("guests").toIntOrNull() ?: 1)
                if (free.isEmpty()) null
                else mapOf("time" to s.toLocalTime().toString(), "start" to s.format(AT), "end" to s.plusMinutes(minutes(b)).format(AT), "tables" to free.map { it["id"] })
            }.toList()
    }
    on["panel/reservation-create"] = { c ->
        val b = branch(c)
        val start = LocalDateTime.parse("${c.s("date")} ${c.s("time")}", at)
        val free = freeTables(b, start, c.s("guests").toIntOrNull() ?: 1)
        val t = (if (c.s("table_id").isBlank()) free.firstOrNull() else free.firstOrNull { it["id"].toString() == c.s("table_id") })
            ?: throw StubError("This time is already taken", "slot_taken")
        add("reservation", mapOf("branch_id" to b, "date" to c.s("date"), "start" to start.format(AT), "end" to start.plusMinutes(minutes(b)).format(AT),
            "table_id" to t["id"], "table" to t["name"], "guests" to (c.s("guests").toIntOrNull() ?: 1), "name" to c.s("name"),
            "phone" to c.s("phone"), "comment" to c.s("comment"), "status" to "confirmed"))
    }

    // ── banquets: the cart priced from the menu, days left counted at each listing ──
    on["panel/banquet-save"] = { c ->
        val lines = cart(c).ifEmpty { throw StubError("Add at least one item", "need_items") }
        val when_ = runCatching { LocalDateTime.parse(c.s("banquet_at"), at) }.getOrNull() ?: throw StubError("Pick a date", "need_date")
        add("banquet", mapOf("branch_id" to branch(c), "name" to c.s("phone"), "phone" to c.s("phone"), "guests" to (c.s("guests").toIntOrNull() ?: 0),
            "table" to c.s("table"), "order_type" to c.s("order_type"), "sched_at" to when_.format(AT), "note" to c.s("banquet_note"),
            "items" to lines, "total" to r2(lines.sumOf { n(it["price"]) * it["qty"] as Int }), "status" to "booked", "prepaid" to 0.0,
            "kitchen_sent" to (c.s("banquet_kitchen") == "1"), "created_by" to c.who?.name))
    }
    on["panel/banquet-list"] = { c ->
        all("banquet").filter { ofBranch(it, branch(c)) }.map { bq ->
            bq + ("days_left" to ChronoUnit.DAYS.between(LocalDate.now(BAKU), LocalDate.parse(bq["sched_at"].toString().take(10))).toInt())
        }
    }

    // An edit, a prepayment or its refund by method, the kitchen flag, a cancel, or the banquet
    // opened as an order of its table.
    on["panel/banquet-update"] = { c ->
        val b = find("banquet", c.p["id"]) ?: notFound()
        @Suppress("UNCHECKED_CAST") val by = b.getOrPut("prepaid_by") { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?>
        val amount = r2(n(c.p["prepay"] ?: c.p["refund"]))
        val m = c.s("method").ifBlank { "cash" }
        when {
            "prepay" in c.p -> {
                if (amount <= 0) throw StubError("Enter an amount", "amount")
                by[m] = r2(n(by[m]) + amount); b["prepaid"] = r2(n(b["prepaid"]) + amount)
            }
            "refund" in c.p -> {
                if (amount <= 0 || amount > n(by[m]) + 0.005) throw StubError("No more than ${n(by[m])} was prepaid by $m", "amount")
                by[m] = r2(n(by[m]) - amount); b["prepaid"] = r2(n(b["prepaid"]) - amount)
                add("banquet_refund", mapOf("banquet_id" to b["id"], "amount" to amount, "method" to m, "by" to c.who?.name))
            }
            "kitchen" in c.p -> b["kitchen_sent"] = c.s("kitchen") == "1"
            "open" in c.p -> {
                @Suppress("UNCHECKED_CAST") val lines = (b["items"] as List<Rec>).map { LinkedHashMap(it) }
                val o = add("order", mapOf("branch_id" to b["branch_id"], "name" to c.s("table"), "table" to c.s("table"), "phone" to b["phone"],
                    "items" to lines, "total" to b["total"], "prepaid" to b["prepaid"], "status" to "new", "rush" to false, "payment_status" to "unpaid",
                    "order_type" to b["order_type"], "created" to LocalDateTime.now(BAKU).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))))
                b["status"] = "open"; b["order_id"] = o["id"]
            }
            "status" in c.p -> b["status"] = c.s("status")
            else -> {
                if (c.s("banquet_at").isNotBlank()) b["sched_at"] = runCatching { LocalDateTime.parse(c.s("banquet_at"), at).format(AT) }.getOrNull() ?: throw StubError("Pick a date", "need_date")
                b["name"] = c.s("name"); b["guests"] = c.s("guests").toIntOrNull() ?: 0; b["note"] = c.s("banquet_note")
            }
        }
        b + ("order_id" to b["order_id"])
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
                mapOf("courier_eid" to eid.toInt(), "name" to courier(eid)?.get("name"), "amount" to r2(list.sumOf { n(it["total"]) }), "orders" to list.map { it["id"] })
            }
        mapOf("orders" to os, "cash" to cash, "can_handin" to (c.who?.let { it.role != "employee" || it.staffRole == "manager" } == true),
            "couriers" to all("employee").filter { ofBranch(it, b) && it["position"] == "courier" }.map { mapOf("id" to it["id"], "name" to it["name"]) })
    }
    on["panel/delivery-assign"] = { c ->
        val eid = c.s("courier_eid").ifBlank { null }
        val cr = eid?.let { courier(it) ?: notFound() }
        c.s("ids").split(',').filter { it.isNotBlank() }.map { find("order", it) ?: notFound() }.forEach { o ->
            o["courier_eid"] = cr?.get("id")
            o["assigned_at"] = cr?.let { LocalDateTime.now(BAKU).format(at) }
        }
        null
    }
    // A courier hands in the cash of their delivered, cash-paid orders: what was counted against it.
    on["panel/courier-handin"] = { c ->
        val eid = c.s("courier_eid")
        val os = deliveries(branch(c)).filter { stage(it) == "delivered" && it["payment_method"] == "cash" && it["courier_eid"]?.toString() == eid && it["handed_in"] != true }
            .ifEmpty { throw StubError("Nothing to hand in", "nothing") }
        val due = r2(os.sumOf { n(it["total"]) })
        val counted = r2(n(c.p["counted"]))
        os.forEach { it["handed_in"] = true }
        add("courier_handin", mapOf("branch_id" to branch(c), "courier_eid" to eid.toIntOrNull(), "amount" to due, "counted" to counted,
            "diff" to r2(counted - due), "orders" to os.map { it["id"] }, "by" to c.who?.name, "at" to LocalDateTime.now(BAKU).format(at)))
    }
    // A courier moves their own deliveries (the staff app's path); the dispatcher moves any of the board.
    val courierStatus = on.getValue("panel/delivery-status")
    fun dispatch(o: Rec, c: Call): Rec {
        val next = c.s("status")
        val from = stage(o)
        val allowed = mapOf("cooking" to setOf("ready"), "ready" to setOf("on_way", "delivered", "failed"), "on_way" to setOf("delivered", "failed"))
        if (next !in allowed[from].orEmpty()) throw StubError("Cannot go from $from to $next", "bad_stage")
        o["status"] = next
        o["${next}_at"] = LocalDateTime.now(BAKU).format(AT)
        if (next == "failed") o["dlv_reason"] = c.s("reason").ifBlank { c.s("reason_key") }
        if (next == "delivered") {
            if (c.s("pay_method").isNotBlank()) {
                @Suppress("UNCHECKED_CAST") val parts = o.getOrPut("pay_parts") { ArrayList<Rec>() } as MutableList<Rec>
                parts += linkedMapOf("method" to c.s("pay_method"), "amount" to r2(n(o["total"]) - parts.sumOf { n(it["amount"]) }))
                o["payment_status"] = "paid"; o["payment_method"] = c.s("pay_method"); o["paid_amount"] = n(o["total"]); o["remaining"] = 0.0
                o["paid_at"] = LocalDateTime.now(BAKU).format(AT)
            }
        }
        return o
    }
    on["panel/delivery-status"] = { c ->
        val o = find("order", c.p["id"]) ?: notFound()
        if (c.who?.employeeId != null && o["courier_eid"]?.toString() == c.who.employeeId.toString()) courierStatus(c)
        else dispatch(o, c)
    }
    // The closed deliveries of the period: counts, the delivered sum and the average minutes on the
    // road (on the way → delivered) and door to door (ordered → delivered), in all, by courier and by zone.
    on["panel/delivery-report"] = { c ->
        val done = deliveries(branch(c)).map { it + ("dlv_stage" to stage(it)) }.filter { it["dlv_stage"] == "delivered" || it["dlv_stage"] == "failed" }
            .filter { o -> o["created"].toString().take(10).let { (c.s("from").isEmpty() || it >= c.s("from")) && (c.s("to").isEmpty() || it <= c.s("to")) } }
        fun avgMin(list: List<Map<String, Any?>>, from: String) = list.filter { it["dlv_stage"] == "delivered" && it[from] != null && it["delivered_at"] != null }
            .map { ChronoUnit.SECONDS.between(LocalDateTime.parse(it[from].toString(), AT), LocalDateTime.parse(it["delivered_at"].toString(), AT)) / 60.0 }
            .takeIf { it.isNotEmpty() }?.let { mapOf(if (from == "created") "door_min" to it.average() else "road_min" to it.average()) }.orEmpty()
        fun figures(list: List<Map<String, Any?>>) = mapOf("delivered" to list.count { it["dlv_stage"] == "delivered" },
            "failed" to list.count { it["dlv_stage"] == "failed" }, "sum" to r2(list.filter { it["dlv_stage"] == "delivered" }.sumOf { n(it["total"]) })) +
            avgMin(list, "on_way_at") + avgMin(list, "created")
        mapOf("total" to figures(done),
            "by_courier" to done.groupBy { it["courier_eid"]?.toString() }.map { (eid, list) -> mapOf("courier_eid" to eid, "name" to courier(eid)?.get("name")) + figures(list) },
            "by_zone" to done.groupBy { it["delivery_zone"]?.toString().orEmpty() }.map { (zone, list) -> mapOf("name" to zone) + figures(list) })
    }
}

/** The guest whose phone ends in the digits of [p]. */
private fun StubStore.byPhone(p: Any?) = p.toString().filter(Char::isDigit).takeLast(9).ifEmpty { throw StubError("Enter a phone", "need_phone") }
    .let { d -> all("guest").firstOrNull { it["phone"].toString().filter(Char::isDigit).endsWith(d) } }

/**
 * What a shop's client, named by the order's phone, pays for menu item [m] listed at [price], as the new order prices it:
 * the item's own price for the client's level, else the level's percent off; [price] off a shop or without a level.
 */
internal fun StubStore.levelPrice(c: Call, m: Rec, price: Double): Double {
    if (find("branch", c.s("branch_id").ifBlank { c.who?.branchId?.toString().orEmpty() })?.get("business_type") != "shop" || c.s("phone").none(Char::isDigit)) return price
    val lv = byPhone(c.p["phone"])?.let { cardLevel(it) } ?: return price
    val own = n((m["level_prices"] as? Map<*, *>)?.get(lv["k"].toString()))
    val ratio = if (own > 0 && n(m["price"]) > 0) own / n(m["price"]) else (100 - n(lv["pct"]).coerceIn(0.0, 100.0)) / 100
    return Math.round(price * ratio * 100) / 100.0
}
