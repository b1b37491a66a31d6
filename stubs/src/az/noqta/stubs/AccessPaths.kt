package az.noqta.stubs

// Stands in for the back end's access section: employees and their logins, roles with the
// permission catalogue, staff-meal limits and money, branches with their venue logins, and the
// audit log of what these paths changed (panel/audit-list).

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The server's permission catalogue by group (what panel/role-list offers to tick). */
private val PERM_GROUPS = linkedMapOf(
    "hall" to listOf("hall", "pay", "refund", "cancel_item", "debt"),
    "kitchen" to listOf("kitchen_cook", "kitchen_bar"),
    "manage" to listOf("discount", "writeoff", "staff", "stock"),
    "reports" to listOf("reports", "stock_report"),
)
private val SECRET = setOf("pin", "login_password", "login_pass", "password")
private const val PAGE = 50

internal fun StubStore.accessPaths() {
    val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    fun num(v: Any?) = v?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
    fun int(v: Any?) = v?.toString()?.toIntOrNull() ?: 0
    fun digits(s: String) = s.filter(Char::isDigit).takeLast(9)
    fun now() = LocalDateTime.now(BAKU).format(time)
    fun nextUid() = (stub.accounts.maxOfOrNull { it.uid } ?: 0) + 1
    /** [h] under [path], writing one audit row for each call it answers. */
    fun logged(path: String, h: (Call) -> Any?) {
        on[path] = { c ->
            h(c).also { r ->
                val made = (r as? Map<*, *>)?.get("id")?.takeIf { c.p["id"] == null && c.s("code").isBlank() }
                add("audit", mapOf(
                    "created" to now(), "branch_id" to int(c.p["branch_id"] ?: c.who?.branchId),
                    "actor_type" to c.who?.role, "actor_key" to "${c.who?.role}:${c.who?.uid}", "actor_name" to c.who?.name,
                    "action" to path, "entity_id" to (c.p["id"] ?: c.p["employee_id"] ?: c.p["code"] ?: made ?: "").toString(),
                    "details" to (c.p - SECRET) + (made?.let { mapOf("_new_id" to it) } ?: emptyMap()),
                    "ip" to "127.0.0.1", "device" to "desktop",
                ))
            }
        }
    }

    // ── employees ──
    fun account(e: Rec) = stub.accounts.firstOrNull { it.employeeId == e["id"] }
    fun employee(c: Call, key: String = "id") = find("employee", c.p[key]) ?: notFound()
    fun view(e: Rec) = e - SECRET + mapOf(
        "has_pin" to (!e["pin"]?.toString().isNullOrEmpty() || (e["pin"] == null && account(e)?.pin != null)),
        "has_login" to (account(e) != null), "has_2fa" to (e["has_2fa"]?.toString() in setOf("1", "true")),
    )
    on["panel/employee-list"] = { c -> (generic(c) as List<*>).map { view(it as Rec) } }
    logged("panel/employee-create") { c -> generic(c) }
    logged("panel/employee-update") { c ->
        val e = employee(c)
        e.putAll(c.p - setOf("id", "pin", "pin_clear"))
        if (c.s("pin").isNotEmpty() || c.s("pin_clear") == "1") e["pin"] = c.s("pin")
        view(e)
    }
    logged("panel/employee-delete") { c -> generic(c).also { stub.accounts.removeIf { it.employeeId == int(c.p["id"]) } } }
    logged("panel/employee-access-update") { c ->
        val e = employee(c)
        stub.accounts.removeIf { it.employeeId == e["id"] }
        if (c.s("login_remove") != "1") stub.accounts += Account(
            nextUid(), digits(c.s("login_phone")), c.s("login_password"), "employee", e["name"].toString(),
            int(e["branch_id"]), e["role"].toString(), e["id"] as Int, e["pin"]?.toString()?.ifEmpty { null },
        )
        view(e)
    }
    logged("panel/twofa-reset") { c -> employee(c, "employee_id").also { it["has_2fa"] = false }.let(::view) }

    // ── roles ──
    fun role(r: Rec) = r + mapOf(
        "name" to listOf("name_az", "name_en", "name_ru").firstNotNullOfOrNull { r[it]?.toString()?.ifBlank { null } },
        "system" to false, "changed" to false, "employees" to all("employee").count { it["role"] == r["code"] },
    )
    on["panel/role-list"] = { Root(all("role").map(::role), mapOf("perms" to PERM_GROUPS.values.flatten(), "groups" to PERM_GROUPS)) }
    logged("panel/role-save") { c ->
        val fields = c.p - "code" + ("perms" to c.s("perms").split(',').filter { it.isNotBlank() })
        role(all("role").firstOrNull { it["code"] == c.s("code").ifBlank { null } }?.apply { putAll(fields) }
            ?: add("role", fields).apply { put("code", "role_${get("id")}") })
    }
    logged("panel/role-delete") { c -> if (!all("role").removeIf { it["code"] == c.s("code") }) notFound(); null }

    // ── staff meals ──
    fun limitOf(b: String) = all("staff-meal-limit").firstOrNull { it["branch_id"] == b }
    logged("panel/staff-meal-limit") { c ->
        (limitOf(c.s("branch_id")) ?: add("staff-meal-limit", mapOf("branch_id" to c.s("branch_id")))).apply { put("limit", num(c.p["limit"])) }
    }
    fun moves(b: String, e: Any?) = all("staff-money").filter { it["branch_id"] == b && (e == null || it["employee_id"] == e.toString()) }
    fun debt(m: Rec) = num(m["amount"]) * if (m["kind"] == "advance") 1 else -1
    logged("panel/staff-money") { c ->
        add("staff-money", (c.p - "id") + mapOf("at" to now(), "by" to c.who?.name))
        mapOf("balance" to moves(c.s("branch_id"), c.s("employee_id")).sumOf(::debt))
    }
    on["panel/staff-ledger"] = { c ->
        val b = c.s("branch_id")
        val inPeriod = moves(b, null).filter { it["at"].toString().take(10) in c.s("from")..c.s("to").ifEmpty { "9999" } }
        val staff = all("employee").filter { it["branch_id"].toString() == b }.map { e ->
            val own = inPeriod.filter { it["employee_id"] == e["id"].toString() }
            val adv = own.filter { it["kind"] == "advance" }.sumOf { num(it["amount"]) }
            val rep = own.filter { it["kind"] == "repay" }.sumOf { num(it["amount"]) }
            mapOf("id" to e["id"], "name" to e["name"], "meals" to 0, "meal_cost" to 0, "meal_debt" to 0, "eaten_today" to 0,
                "advances" to adv, "repaid" to rep, "balance" to adv - rep)
        }
        val names = all("employee").associate { it["id"].toString() to it["name"] }
        val can = c.who?.let { it.role != "employee" || it.staffRole == "manager" } == true
        mapOf(
            "limit" to num(limitOf(b)?.get("limit")), "employees" to staff,
            "journal" to inPeriod.sortedByDescending { it["id"] as Int }.map {
                it + mapOf("employee" to names[it["employee_id"]], "amount" to debt(it))
            },
            "totals" to listOf("advances", "repaid", "balance").associateWith { k -> staff.sumOf { num(it[k]) } }
                .let { it + ("debt" to it["balance"]) },
            "can_pay" to can, "can_config" to can,
        )
    }

    // ── branches and venue logins ──
    fun venue(id: Any?) = stub.accounts.firstOrNull { it.role == "branch" && it.branchId.toString() == id.toString() }
    fun setVenue(b: Rec, phone: String, password: String) {
        stub.accounts.remove(venue(b["id"]))
        if (phone.isNotEmpty()) stub.accounts += Account(nextUid(), digits(phone), password, "branch", b["title"].toString(), b["id"] as Int)
    }
    val branches = on.getValue("mapi/branch-list")
    on["mapi/branch-list"] = { c -> (branches(c) as List<*>).map { (it as Rec) + ("login_phone" to (venue(it["id"])?.phone ?: "")) } }
    logged("panel/branch-create") { c ->
        val from = c.p["copy_from_branch_id"]?.let { find("branch", it) }
        val b = add("branch", mapOf("title" to c.s("title"), "address" to c.s("address"), "phone" to c.s("phone"),
            "business_type" to (from?.get("business_type") ?: "restaurant"), "shop_kind" to from?.get("shop_kind")))
        // The source branch's menu and categories come along.
        if (from != null) for (res in listOf("category", "menu")) all(res).filter { it["branch_id"].toString() == from["id"].toString() }
            .forEach { add(res, it + ("branch_id" to b["id"].toString())) }
        setVenue(b, c.s("login_phone"), c.s("login_password"))
        b
    }
    logged("panel/branch-update") { c ->
        val b = find("branch", c.p["id"] ?: c.p["branch_id"]) ?: notFound()
        b.putAll(c.p.filterKeys { it !in setOf("id", "branch_id", "pin_form", "pin_enabled", "login_remove", "login_phone", "login_pass", "login_password") })
        if (c.s("pin_form") == "1") b["pin_enabled"] = if (c.s("pin_enabled") == "1") 1 else 0
        if (c.s("login_remove") == "1") setVenue(b, "", "")
        else if (c.s("login_phone").isNotEmpty()) setVenue(b, c.s("login_phone"), c.s("login_pass").ifEmpty { c.s("login_password") })
        b
    }
    logged("panel/branch-delete") { c -> generic(c).also { stub.accounts.remove(venue(c.p["id"])) } }

    // ── audit log ──
    on["panel/audit-list"] = { c ->
        val from = c.s("from").ifEmpty { "0000" }
        val to = c.s("to").ifEmpty { "9999" }
        val q = c.s("q").lowercase()
        val rows = all("audit").filter { a ->
            (c.s("branch_id").isEmpty() || a["branch_id"].toString() == c.s("branch_id")) &&
                (c.s("actor").isEmpty() || a["actor_key"] == c.s("actor")) &&
                a["created"].toString().take(10).let { it >= from && it <= to } &&
                (q.isEmpty() || "${a["action"]} ${a["details"]} ${a["actor_name"]}".lowercase().contains(q))
        }.sortedByDescending { it["id"] as Int }
        val page = int(c.p["page"])
        mapOf(
            "rows" to rows.drop(page * PAGE).take(PAGE), "more" to (rows.size > (page + 1) * PAGE),
            "branches" to all("branch").associate { it["id"].toString() to it["title"] },
            "actors" to all("audit").distinctBy { it["actor_key"] }.map { mapOf("key" to it["actor_key"], "name" to it["actor_name"]) },
        )
    }
}
