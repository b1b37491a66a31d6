package az.noqta.stubs

// Stands in for the back end's records and for the answers it computes from them. Records are kept
// per resource from what the app sends; a path names its resource and verb
// (panel/guest-list, guest-create/-save/-update/-delete, order-get, ordertype-config-get,
// order-status-update ...). Paths that need more than that (sign-in, order lines, hall, reports)
// are in [on]: a later path is one more line there.

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** What of paid order [o] came by [method]: its parts of that method, else all of it when it is the order's method. */
internal fun paidBy(o: Map<String, Any?>, method: String): Double =
    (o["pay_parts"] as? List<*>)?.takeIf { it.isNotEmpty() }?.sumOf { p -> (p as Map<*, *>).let { if (it["method"] == method) n(it["amount"]) else 0.0 } }
        ?: if (o["payment_method"] == method) n(o["total"]) else 0.0

/** The back end keeps its businesses' clock: times and days are stamped in Baku, as the app reads them. */
internal val BAKU: ZoneId = ZoneId.of("Asia/Baku")

internal typealias Rec = MutableMap<String, Any?>

internal class StubStore(internal val stub: BackendStub) {
    private val data = HashMap<String, MutableList<Rec>>()
    private val seq = HashMap<String, Int>()
    private val addKeys = HashSet<String>()
    private var lineSeq = 0
    internal val on = HashMap<String, (Call) -> Any?>()
    private val realtime = Realtime()

    init {
        on["mapi/login"] = { c -> issue(signIn(c)) }
        on["auth/login"] = on.getValue("mapi/login")
        on["auth/login/verify"] = on.getValue("mapi/login")
        on["mapi/pin-login"] = ::pinLogin
        on["mapi/logout"] = { c -> stub.tokens.remove(c.token); null }
        on["mapi/me"] = { c -> identity(c.who!!, c.token!!) }
        on["mapi/branch-list"] = { c -> all("branch").filter { c.who!!.role == "owner" || it["id"] == c.who.branchId } }
        on["panel/plan-info"] = { stub.planInfo() }
        on["app-update"] = { c -> all("release").lastOrNull { it["app"] == c.s("app") } }
        on["panel/hall-info"] = ::hallInfo
        on["panel/order-create-manual"] = ::orderCreate
        on["panel/order-add-items"] = ::orderAddItems
        on["panel/order-update-item-qty"] = { c -> lines(order(c), c) { l -> (c.s("qty").toIntOrNull() ?: notFound()).takeIf { it > 0 }?.let { l.apply { put("qty", it) } } } }
        on["panel/order-item-toggle-done"] = { c -> lines(order(c), c) { l -> l.apply { put("done", get("done") != true) } } }
        on["panel/order-rush-toggle"] = { c -> order(c).let { it["rush"] = it["rush"] != true; mapOf("rush" to it["rush"]) } }
        on["panel/order-take"] = { c -> order(c).let { it["taken_by"] = c.who?.name; mapOf("taken_by" to it["taken_by"]) } }
        on["panel/order-void"] = { c -> order(c).putAll(mapOf("payment_status" to "void", "void_reason" to c.s("reason"), "void_note" to c.s("note"), "void_by" to c.who?.name, "void_at" to LocalDateTime.now(BAKU).format(TIME))); null }
        on["panel/overview-summary"] = ::overview
        loyaltyPaths()
        on.putAll(FiscalPaths(stub).routes); on.putAll(PrintPaths(stub).routes)
        hubPaths()
        realtimePaths(realtime)
        orderPaths()
        menuPaths()
        financePaths()
        staffPaths()
        statsPaths()
        accessPaths()
        terminalPaths()
        stockPaths()
        marketingPaths()
        appsPaths()
        settingsPaths()
        posPaths()
        payPaths()
    }

    /** Answers [c]; a change to an order is pushed to its branch's realtime sockets. */
    fun route(c: Call): Any? = (on[c.path]?.let { h -> h(c) } ?: if (c.path in on) null else generic(c)).also {
        if (c.path.startsWith("panel/order-") && !c.path.endsWith("-list") && !c.path.endsWith("-get"))
            realtime.push(c.s("branch_id").ifBlank { (it as? Map<*, *>)?.get("branch_id")?.toString() ?: c.who?.branchId?.toString().orEmpty() }, "order_changed")
    }

    fun all(res: String): MutableList<Rec> = data.getOrPut(res) { ArrayList() }
    fun find(res: String, id: Any?): Rec? = id?.let { all(res).firstOrNull { r -> r["id"].toString() == id.toString() } }
    fun add(res: String, fields: Map<String, Any?>): Rec {
        val id = (seq[res] ?: 0) + 1
        seq[res] = id
        return LinkedHashMap<String, Any?>().apply { put("id", id); putAll(fields - "id"); all(res) += this }
    }
    @Synchronized fun seed(res: String, rec: Map<String, Any?>) {
        all(res) += LinkedHashMap(rec)
        seq[res] = maxOf(seq[res] ?: 0, rec["id"] as Int)
    }
    @Synchronized fun snapshot(res: String): List<Map<String, Any?>> = all(res).map { copy(it) as Map<String, Any?> }
    private fun copy(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.associateTo(LinkedHashMap()) { (k, x) -> k to copy(x) }
        is List<*> -> v.map(::copy)
        else -> v
    }

    // ── resource and verb from the path ──
    internal fun generic(c: Call): Any? {
        val t = c.path.substringAfterLast('/').split('-')
        val i = t.indexOfFirst { it in VERBS }
        if (i <= 0) throw StubError("Not served by the stand-in: ${c.path}", "not_found", 404)
        // order-status-update: resource "order", and the form's order_status lands as status.
        val q = t.subList(1, i).joinToString("_")
        val res = if (t[i] == "update") t[0] else t.take(i).joinToString("-")
        val id = c.p["id"]?.toString()?.ifBlank { null }
        val fields = (c.p - "id").mapKeys { (k, _) -> if (q.isNotEmpty() && k == "${res}_$q") q else k }
        return when (t[i]) {
            "list" -> all(res).filter { matches(it, c.p) }
            "get" -> if (id != null) find(res, id) ?: notFound() else all(res).lastOrNull { matches(it, c.p) } ?: emptyMap<String, Any?>()
            "delete" -> { if (!all(res).removeIf { it["id"].toString() == id }) notFound(); null }
            "update" -> (find(res, id) ?: notFound()).apply { putAll(fields) }
            else -> find(res, id)?.apply { putAll(fields) } ?: add(res, withBranch(c, fields))
        }
    }

    /** A query or form field filters only the records that carry it. */
    private fun matches(r: Map<String, Any?>, p: Map<String, Any?>) =
        p.all { (k, v) -> v == null || v.toString().isBlank() || k !in r || r[k].toString() == v.toString() }

    private fun withBranch(c: Call, f: Map<String, Any?>): Map<String, Any?> {
        val b = c.who?.branchId
        return if ("branch_id" in f || b == null) f else f + ("branch_id" to b.toString())
    }

    internal fun notFound(): Nothing = throw StubError("Not found", "not_found")

    // ── sign-in ──
    private fun signIn(c: Call): Account {
        val digits = c.s("phone").filter(Char::isDigit).takeLast(9)
        val a = stub.accounts.firstOrNull { it.phone == digits && it.password == c.s("password") }
            ?: throw StubError(BackendStub.MSG_BAD_LOGIN, "bad_credentials")
        if (a.otp != null && c.s("otp") != a.otp)
            throw StubError(if (c.s("otp").isBlank()) "Enter the OTP code sent by SMS" else "Wrong OTP code", "need_otp")
        return a
    }

    /** A PIN or card of the caller's branch (any branch without a caller). */
    private fun pinLogin(c: Call): Any? {
        val (pin, card) = c.s("pin") to c.s("card")
        val branch = c.who?.branchId
        return issue(stub.accounts.firstOrNull { a ->
            (branch == null || a.branchId == branch) &&
                ((pin.isNotEmpty() && a.pin == pin) || (card.isNotEmpty() && a.card == card))
        } ?: throw StubError("Wrong PIN", "bad_pin"))
    }

    private fun issue(a: Account): Map<String, Any?> = newToken().let { stub.tokens[it] = a; identity(a, it) }

    internal fun identity(a: Account, token: String): Map<String, Any?> {
        val b = find("branch", a.branchId)
        return mapOf(
            "token" to token, "role" to a.role, "uid" to a.uid, "name" to a.name, "phone" to "+994${a.phone}",
            "branch_id" to a.branchId, "branch_title" to b?.get("title"), "employee_id" to a.employeeId,
            "position" to a.staffRole, "staff_role" to a.staffRole.ifBlank { null }, "pin_terminal" to a.pinTerminal,
            "plan" to stub.planKey(), "business_type" to b?.get("business_type"), "shop_kind" to b?.get("shop_kind"),
        ) + (find("employee", a.employeeId)?.let(::abilities) ?: emptyMap())
    }

    /** What an employee's record lets them do: their role (or its ticked permissions) and the editor's flags. */
    private fun abilities(e: Rec): Map<String, Any?> {
        val role = e["role"]?.toString().orEmpty()
        val perms = (all("role").firstOrNull { it["code"] == role }?.get("perms") as? List<*>).orEmpty()
        fun flag(k: String) = e[k]?.toString() in setOf("1", "true")
        return mapOf(
            "manager_full_access" to (role == "manager" && flag("full_access")),
            "can_hall" to (role == "waiter" || role == "manager" || "hall" in perms),
            "can_cook" to (role == "cook" || flag("can_cook") || "kitchen_cook" in perms),
            "can_barista" to (role == "barista" || flag("can_barista") || "kitchen_bar" in perms),
            "can_courier" to (role == "courier" || e["position"] == "courier"),
        )
    }

    // ── hall and orders ──
    private fun hallInfo(c: Call): Any = mapOf(
        "reserved" to all("reservation").filter { matches(it, c.p) && it["status"] != "cancelled" }.associateBy { it["table"].toString() },
        "waiters" to all("employee").filter { matches(it, c.p) }.map { mapOf("id" to it["id"], "name" to it["name"]) },
        "me" to (c.who?.employeeId ?: 0),
        "can_assign" to (c.who != null), // any staff member may hand an order to a colleague
    )

    internal fun order(c: Call): Rec = find("order", c.p["id"]) ?: notFound()
    @Suppress("UNCHECKED_CAST") private fun items(o: Rec) = o.getOrPut("items") { ArrayList<Rec>() } as MutableList<Rec>

    private fun orderCreate(c: Call): Any {
        val key = c.s("client_key")
        if (key.isNotEmpty()) all("order").firstOrNull { it["client_key"] == key }?.let { return mapOf("id" to it["id"], "duplicate" to 1) }
        val lines = cart(c).ifEmpty { throw StubError("Add at least one item", "need_items") }
        val type = c.s("order_type").ifBlank { "dine_in" }
        val waiter = c.s("employee_id").toIntOrNull() ?: c.who?.employeeId
        val o = add("order", withBranch(c, mapOf(
            "name" to c.s("table").ifBlank { type }, "table" to c.s("table"), "phone" to c.s("phone"),
            "employee_name" to find("employee", waiter)?.get("name"), "waiter_eid" to waiter, "items" to lines,
            "created" to LocalDateTime.now(BAKU).format(TIME), "status" to "new", "rush" to false, "payment_status" to "unpaid",
            "order_type" to type, "delivery_address" to c.s("address"), "client_key" to key,
        ) + c.p.filterKeys { it == "branch_id" }))
        o["total"] = total(lines)
        return mapOf("id" to o["id"])
    }

    private fun orderAddItems(c: Call): Any {
        val o = order(c)
        if (c.s("client_key").isEmpty() || addKeys.add("${o["id"]}|${c.s("client_key")}")) {
            val items = items(o)
            cart(c, o["order_type"]?.toString() ?: "dine_in", o["branch_id"]).ifEmpty { throw StubError("Add at least one item", "need_items") }.forEach { l ->
                items.firstOrNull { it["done"] != true && it["title"] == l["title"] && it["note"] == l["note"] && it["price"] == l["price"] }
                    ?.let { it["qty"] = it["qty"] as Int + l["qty"] as Int } ?: items.add(l)
            }
        }
        return lines(o, c) { it }
    }

    /** Applies [edit] to the lines named by title and note (null drops one), answers {items, total}. */
    private fun lines(o: Rec, c: Call, edit: (Rec) -> Rec?): Any {
        val items = items(o)
        if (c.p["title"] != null) {
            val hit = items.filter { it["title"] == c.s("title") && it["note"].toString() == c.s("note") }.ifEmpty { notFound() }
            hit.forEach { if (edit(it) == null) items.remove(it) }
            if (items.isEmpty()) throw StubError("An order keeps at least one item", "need_items")
        }
        o["total"] = total(items)
        return mapOf("items" to items, "total" to o["total"])
    }

    /** The `items` JSON cart as order lines, priced from the stored menu (or the entry's own title and price) for an order of [type]: its own type price or its type's price percent (not a banquet's agreed price). */
    internal fun cart(c: Call, type: String = c.s("order_type").ifBlank { "dine_in" }, branch: Any? = c.p["branch_id"] ?: c.who?.branchId): MutableList<Rec> {
        val cart = runCatching { JsonParser.parseString(c.s("items")).asJsonArray }.getOrNull() ?: return ArrayList()
        val noKitchen = c.s("nokitchen") == "1"
        val pct = n(typeCfg(branch, type)["price_pct"])
        return cart.filter { it.isJsonObject }.map { it.asJsonObject }.mapNotNullTo(ArrayList()) { e ->
            val m = find("menu", e.str("id"))
            val cb = comboLine(e) ?: lunchLine(e)
            val title = m?.let { listOf("title_az", "title_en", "title_ru").firstNotNullOfOrNull { k -> m[k]?.toString()?.ifBlank { null } } }
                ?: cb?.first ?: e.str("title") ?: return@mapNotNullTo null
            linkedMapOf(
                "id" to ++lineSeq, "title" to title, "price" to (modPrice(m, e, type, pct) ?: cb?.let { if (e.str("banquet") == "1") it.second else adj(it.second, pct) }
                    ?: m?.let { typedPrice(it, type, pct) } ?: n(e.str("price"))).let { if (m != null) levelPrice(c, m, it) else it },
                "qty" to (e.str("qty")?.toDoubleOrNull()?.toInt() ?: 1), "note" to e.str("note").orEmpty(),
                "done" to noKitchen, "nokitchen" to noKitchen, "is_kitchen" to (m?.get("is_kitchen")?.toString() == "1"),
                "course" to (e.str("course")?.toIntOrNull() ?: 1),
            ).let { weighedLine(m, e, it) }
        }
    }

    // ── reports ──
    /** Sums the stored orders of the branch and period: paid revenue, its payment methods, what sold. */
    private fun overview(c: Call): Any {
        val from = c.s("from")
        val to = c.s("to")
        val os = all("order").filter { o ->
            matches(o, mapOf("branch_id" to c.p["branch_id"])) && o["payment_status"] != "void" &&
                (from.isEmpty() || o["created"].toString() >= from) && (to.isEmpty() || o["created"].toString().take(10) <= to)
        }
        val paid = os.filter { it["payment_status"] == "paid" }
        val revenue = r2(paid.sumOf { n(it["total"]) })
        fun sum(list: List<Rec>) = r2(list.sumOf { n(it["total"]) })
        val sold = paid.flatMap { items(it) }.groupBy { it["title"] }.map { (t, ls) ->
            mapOf("title" to t, "qty" to ls.sumOf { (it["qty"] as Int).toDouble() }, "amount" to r2(ls.sumOf { n(it["price"]) * it["qty"] as Int }))
        }.sortedByDescending { it["amount"] as Double }
        return mapOf(
            "revenue" to revenue, "cost" to 0.0, "profit" to revenue, "labor_cost" to 0.0, "orders" to paid.size,
            "avg_check" to if (paid.isEmpty()) 0.0 else r2(revenue / paid.size),
            "payment_cash" to r2(paid.sumOf { paidBy(it, "cash") }),
            "payment_card" to r2(paid.sumOf { paidBy(it, "card") }),
            "payment_unpaid" to sum(os.filter { it["payment_status"] == "unpaid" }),
            "top_items" to sold.take(10), "items_all" to sold, "from" to from.ifEmpty { null }, "to" to to.ifEmpty { null },
        )
    }

    private fun total(lines: List<Rec>) = r2(lines.sumOf { n(it["price"]) * (it["qty"] as Int) })

    companion object {
        private val VERBS = setOf("list", "get", "create", "save", "update", "delete", "add")
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    }
}
