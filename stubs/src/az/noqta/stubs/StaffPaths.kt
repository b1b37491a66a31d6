package az.noqta.stubs

// Stands in for the back end's staff-app paths: the cash shift (its expected cash follows from the
// stored cash moves and the orders paid since it opened), a courier's deliveries, the time clock,
// the tech-menu PIN (the last one panel/tech-pin-save stored for the branch) and the assistant's
// thread (the reply acknowledges the message it was sent).

import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal fun StubStore.staffPaths() {
    val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    fun now() = LocalDateTime.now(BAKU).format(time)
    fun num(v: Any?) = v?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
    fun branch(c: Call) = c.s("branch_id").ifBlank { c.who?.branchId?.toString().orEmpty() }
    fun open(b: String) = all("cash_shift").lastOrNull { it["branch_id"].toString() == b && it["status"] == "open" }

    fun summary(sh: Rec): Map<String, Any?> {
        val to = sh["closed_at"]?.toString() ?: "9999"
        val paid = all("order").filter { o ->
            o["branch_id"].toString() == sh["branch_id"].toString() && o["payment_status"] == "paid" &&
                (o["paid_at"] ?: o["created"]).toString().let { it >= sh["opened_at"].toString() && it <= to }
        }
        fun sales(m: String, os: List<Rec> = paid) = r2(os.sumOf { paidBy(it, m) })
        val moves = all("cash_move").filter { it["shift_id"] == sh["id"] }
        fun moved(k: String) = r2(moves.filter { it["kind"] == k }.sumOf { num(it["amount"]) })
        val byEmp = paid.groupBy { it["employee_name"]?.toString() }.map { (name, os) ->
            mapOf("name" to name, "orders" to os.size, "cash" to sales("cash", os), "card" to sales("card", os),
                "online" to sales("online", os), "total" to r2(os.sumOf { num(it["total"]) }))
        }
        return mapOf(
            "cash_sales" to sales("cash"), "card_sales" to sales("card"), "online_sales" to sales("online"), "orders" to paid.size,
            "cash_in" to moved("in"), "cash_out" to moved("out"), "collected" to r2(paid.sumOf { num(it["total"]) }),
            "expected" to r2(num(sh["opening_float"]) + sales("cash") + moved("in") - moved("out")),
            "moves" to moves.map { it - "shift_id" }, "by_employee" to byEmp,
        )
    }
    fun state(b: String): Map<String, Any?> {
        val last = all("cash_shift").lastOrNull { it["branch_id"].toString() == b && it["status"] == "closed" }
        return mapOf("shift" to open(b), "summary" to open(b)?.let(::summary), "last" to last, "last_summary" to last?.let(::summary))
    }
    fun approver(c: Call): Account? = c.s("approve_pin").takeIf { it.isNotBlank() }?.let { pin ->
        stub.accounts.firstOrNull { it.pin == pin && (it.role == "owner" || it.staffRole == "manager") && it.branchId?.toString() in listOf(null, branch(c)) }
    }

    on["panel/cash-shift-current"] = { c -> state(branch(c)) }
    on["panel/cash-shift-open"] = { c ->
        if (open(branch(c)) != null) throw StubError("The shift is already open", "already_open")
        add("cash_shift", mapOf("branch_id" to branch(c), "status" to "open", "opened_at" to now(),
            "opened_by" to c.who?.name, "opening_float" to r2(num(c.p["opening_float"]))))
        state(branch(c))
    }
    on["panel/cash-move"] = { c ->
        val sh = open(branch(c)) ?: throw StubError("No open cash shift", "need_cash_shift")
        val amount = num(c.p["amount"]).takeIf { it > 0 } ?: throw StubError("Enter an amount", "amount")
        val leader = c.who?.let { it.role == "owner" || it.staffRole == "manager" } == true
        if (c.s("kind") == "out" && !leader && approver(c) == null)
            throw StubError(if (c.s("approve_pin").isBlank()) "A manager's approval is needed" else "Wrong PIN",
                if (c.s("approve_pin").isBlank()) "need_approval" else "bad_pin")
        add("cash_move", mapOf("shift_id" to sh["id"], "kind" to c.s("kind"), "amount" to r2(amount), "reason" to c.s("reason"),
            "by" to (approver(c)?.name?.let { "${c.who?.name} / $it" } ?: c.who?.name), "created" to now()))
        state(branch(c))
    }
    on["panel/cash-shift-close"] = { c ->
        val sh = open(branch(c)) ?: throw StubError("No open cash shift", "need_cash_shift")
        val expected = num(summary(sh)["expected"])
        val counted = r2(num(c.p["counted"]))
        sh.putAll(mapOf("status" to "closed", "closed_at" to now(), "counted" to counted, "expected" to expected,
            "diff" to r2(counted - expected), "note" to c.s("note")))
        state(branch(c))
    }
    on["panel/cash-shift-report"] = { c ->
        val sh = find("cash_shift", c.s("shift_id").ifBlank { null }) ?: open(branch(c)) ?: notFound()
        val s = summary(sh)
        fun m(k: String, v: Any? = s[k]) = String.format(java.util.Locale.US, "%.2f", num(v))
        @Suppress("UNCHECKED_CAST") val emps = s["by_employee"] as List<Map<String, Any?>>
        if (c.method == "POST") add("cash_report_sent", mapOf("shift_id" to sh["id"], "by" to c.who?.name, "created" to now()))
        mapOf(
            "id" to sh["id"], "title" to "#${sh["id"]} ${sh["opened_at"]} – ${sh["closed_at"] ?: ""}".trim(),
            "rows" to listOf(listOf("Opening float", m("", sh["opening_float"])),
                listOf("Cash", m("cash_sales")), listOf("Card", m("card_sales")), listOf("Online", m("online_sales")),
                listOf("Cash in", m("cash_in")), listOf("Cash out", m("cash_out")), listOf("Expected", m("expected"))) +
                (if (sh["counted"] == null) emptyList() else listOf(listOf("Counted", sh["counted"].toString()), listOf("Difference", sh["diff"].toString()))),
            "total" to s["collected"], "cash" to s["cash_sales"], "card" to s["card_sales"], "online" to s["online_sales"],
            "employees_title" to "Employees", "employees" to emps.map { listOf(it["name"]?.toString() ?: "—", it["total"].toString()) },
        )
    }

    // The bills closed (paid or voided) since the open shift began, or today without one; a waiter
    // sees their own, newest first, a page at a time.
    on["panel/order-shift-closed"] = { c ->
        val b = branch(c)
        val sh = open(b)
        val since = sh?.get("opened_at")?.toString() ?: LocalDateTime.now(BAKU).toLocalDate().atStartOfDay().format(time)
        val own = c.who?.let { it.role == "employee" && it.staffRole !in setOf("manager", "cashier") } == true
        fun closedAt(o: Rec) = (if (o["payment_status"] == "void") o["void_at"] else o["paid_at"] ?: o["created"])?.toString().orEmpty()
        val rows = all("order").filter { o ->
            o["branch_id"].toString() == b && (o["payment_status"] == "paid" || o["payment_status"] == "void") && closedAt(o) >= since &&
                (!own || o["waiter_eid"]?.toString() == c.who?.employeeId?.toString())
        }.sortedByDescending(::closedAt)
        @Suppress("UNCHECKED_CAST") fun lines(o: Rec) = (o["items"] as? List<Rec>).orEmpty().map { mapOf("title" to it["title"], "qty" to it["qty"], "price" to num(it["price"])) }
        mapOf(
            "rows" to rows.take(PAGE).map { o -> o.filterKeys { it in CLOSED_FIELDS } + mapOf("closed_at" to closedAt(o), "lines" to lines(o)) },
            "more" to (rows.size > PAGE), "scope" to if (own) "own" else "all", "shift_open" to (sh != null), "since" to since,
            "paid_sum" to r2(rows.filter { it["payment_status"] == "paid" }.sumOf { num(it["total"]) }),
        )
    }

    // ── a courier's deliveries ──
    fun mine(c: Call) = all("order").filter {
        it["order_type"] == "delivery" && it["courier_eid"]?.toString() == c.who?.employeeId?.toString()
    }
    on["panel/courier-my"] = { c ->
        mapOf("orders" to mine(c).filter { it["status"] != "failed" && !(it["status"] == "delivered" && it["payment_status"] == "paid") }
            .map { it + ("address" to it["delivery_address"]) },
            "cash_on_me" to r2(mine(c).filter { it["status"] == "delivered" && it["payment_method"] == "cash" }.sumOf { num(it["total"]) }))
    }
    on["panel/delivery-status"] = { c ->
        val o = mine(c).firstOrNull { it["id"].toString() == c.s("id") } ?: notFound()
        o["status"] = c.s("status")
        o["${c.s("status")}_at"] = now()
        if (c.s("status") == "failed") o.putAll(mapOf("fail_reason" to c.s("reason_key"), "fail_note" to c.s("reason")))
        if (c.s("pay_method").isNotBlank()) o.putAll(mapOf("payment_status" to "paid", "payment_method" to c.s("pay_method"), "paid_at" to now()))
        mapOf("id" to o["id"], "status" to o["status"], "payment_status" to o["payment_status"])
    }

    // ── the time clock ──
    fun shiftOf(a: Account) = all("timeclock").lastOrNull { it["uid"] == a.uid && it["clock_out"] == null }
    fun toggle(a: Account): Map<String, Any?> {
        val t = shiftOf(a)
        if (t == null) add("timeclock", mapOf("uid" to a.uid, "employee_id" to a.employeeId, "name" to a.name, "clock_in" to now()))
        else t.putAll(mapOf("clock_out" to now(), "hours" to r2(Duration.between(LocalDateTime.parse(t["clock_in"].toString(), time), LocalDateTime.now(BAKU)).toMinutes() / 60.0)))
        return shiftOf(a).let { mapOf("clocked_in" to (it != null), "clock_in" to it?.get("clock_in"), "hours" to (t?.get("hours") ?: 0.0)) }
    }
    on["panel/timeclock-status"] = { c -> shiftOf(c.who!!).let { mapOf("clocked_in" to (it != null), "clock_in" to it?.get("clock_in")) } }
    on["panel/timeclock-toggle"] = { c -> toggle(c.who!!) }
    on["panel/timeclock-pin"] = { c ->
        val a = stub.accounts.firstOrNull { it.pin == c.s("pin") && it.pin != null && (c.who?.branchId == null || it.branchId == c.who.branchId) }
            ?: throw StubError("Wrong PIN", "bad_pin")
        val r = toggle(a)
        mapOf("state" to if (r["clocked_in"] == true) "in" else "out", "name" to a.name, "at" to now(), "hours" to r["hours"])
    }

    // ── the tech menu's PIN ──
    on["panel/tech-pin-check"] = { c ->
        val set = all("tech-pin").lastOrNull { it["branch_id"].toString() == branch(c) }?.get("pin")?.toString().orEmpty()
        if (set.isEmpty() || set != c.s("pin")) throw StubError("Wrong PIN", "bad_pin")
        mapOf("ok" to true)
    }

    // ── the assistant's thread, per account ──
    fun thread(c: Call) = all("agent_message").filter { it["uid"] == c.who?.uid }
    on["panel/agent-history"] = { c -> mapOf("configured" to true, "messages" to thread(c)) }
    on["panel/agent-chat"] = { c ->
        val msg = c.s("message").trim().ifEmpty { throw StubError("Empty message", "empty") }
        add("agent_message", mapOf("uid" to c.who?.uid, "role" to "user", "content" to msg, "created" to now()))
        val reply = "Received: $msg"
        add("agent_message", mapOf("uid" to c.who?.uid, "role" to "assistant", "content" to reply, "created" to now()))
        mapOf("reply" to reply, "refused" to false, "created" to now())
    }
    on["panel/agent-clear"] = { c -> all("agent_message").removeAll { it["uid"] == c.who?.uid }; null }
}

private const val PAGE = 100
private val CLOSED_FIELDS = setOf("id", "name", "employee_name", "total", "payment_status", "payment_method", "order_type", "void_reason", "void_by")
