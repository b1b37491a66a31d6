package az.noqta.stubs

// Stands in for the venue's online-menu site (panel/subdomain-*, the waiter-call and AI-waiter
// switches). The site is one record of "subdomain", which panel/desktop-info shows back; the AI
// waiter counts as configured once the venue's menu has an item to talk about.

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
    val info = on.getValue("panel/desktop-info")
    @Suppress("UNCHECKED_CAST")
    on["panel/desktop-info"] = { c -> (info(c) as Map<String, Any?>) + ("ai_configured" to all("menu").isNotEmpty()) }
}
