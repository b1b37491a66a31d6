package az.noqta.stubs

// Stands in for the venue's online-menu site (panel/subdomain-*, the waiter-call and AI-waiter
// switches, a guest's waiter call). The site is one record of "subdomain", which panel/desktop-info
// shows back; the AI waiter counts as configured once the venue's menu has an item to talk about.

internal fun StubStore.appsPaths() {
    fun site(): Rec = all("subdomain").lastOrNull() ?: throw StubError("No subdomain", "no_subdomain")
    fun flag(c: Call) = if (c.s("enabled") == "1") 1 else 0
    fun set(key: String, value: (Call) -> Any?): (Call) -> Any? = { c -> site()[key] = value(c); null }

    on["panel/subdomain-create"] = { c ->
        val name = c.s("subdomain").ifBlank { c.s("name") }.trim().lowercase()
        if (name.length < 3) throw StubError("Subdomain too short", "subdomain_short")
        add("subdomain", mapOf("status" to "1", "style" to 1) + (c.p - "subdomain") + ("name" to name)).let { mapOf("subdomain" to it["name"]) }
    }
    on["panel/subdomain-style-update"] = set("style") { c -> c.s("style").toIntOrNull() ?: 1 }
    on["panel/subdomain-cart-toggle"] = set("cart_off") { c -> 1 - flag(c) }
    on["panel/subdomain-cat-all-toggle"] = set("cat_all_off") { c -> 1 - flag(c) }
    on["panel/waiter-call-toggle"] = set("waiter_call", ::flag)
    on["panel/ai-waiter-toggle"] = set("ai_waiter_enabled", ::flag)
    // A guest at a table (the id its QR code names) calls the waiter or asks for the bill from the
    // site, without signing in; the venue's apps poll the table's branch for calls after the last seen.
    on["site/waiter-call"] = { c ->
        val st = all("subdomain").lastOrNull { it["name"] == c.s("subdomain").trim().lowercase() } ?: throw StubError("No such site", "no_subdomain")
        if (st["waiter_call"]?.toString() == "0") throw StubError("Waiter calls are off", "waiter_call_off")
        val table = find("table", c.s("table").ifBlank { null }) ?: throw StubError("No such table", "no_table")
        val kind = if (c.s("kind") == "bill") "bill" else "waiter"
        add("waiter_call", mapOf("branch_id" to table["branch_id"].toString(), "table" to table["name"], "kind" to kind,
            "pay" to if (kind == "bill") c.s("pay") else "", "created" to java.time.LocalDateTime.now(BAKU).format(AT)))
            .let { mapOf("id" to it["id"]) }
    }
    on["panel/waiter-call-recent"] = { c ->
        val calls = all("waiter_call").filter { it["branch_id"] == c.s("branch_id").ifBlank { c.who?.branchId?.toString() } }
        val after = c.s("after_id").toIntOrNull() ?: 0
        Root(calls.filter { it["id"] as Int > after }, mapOf("last_id" to (calls.maxOfOrNull { it["id"] as Int } ?: 0)))
    }
    val info = on.getValue("panel/desktop-info")
    @Suppress("UNCHECKED_CAST")
    on["panel/desktop-info"] = { c -> (info(c) as Map<String, Any?>) + ("ai_configured" to all("menu").isNotEmpty()) }
}
