package az.noqta.stubs

// The paths a branch hub (a desktop serving its branch's orders on the LAN) calls. panel/hub-sync takes
// the hub's pushed orders (new ones become the back end's orders, keyed by their hub_uuid; edits and
// deletions apply to the named cloud order) and answers with the branch's open orders; mapi/me is the
// stand-in's own. Each sync keeps the hub's LAN address and when it was last seen, as panel/hub-info answers.

import com.google.gson.JsonElement
import com.google.gson.JsonParser

internal fun StubStore.hubPaths() {
    on["panel/hub-sync"] = ::hubSync
    // The branch's hub as its last sync left it, for a caller who may see the branch (its owner, or staff of it).
    on["panel/hub-info"] = { c ->
        val b = find("branch", c.p["branch_id"]) ?: notFound()
        if (c.who!!.role != "owner" && c.who.branchId != b["id"]) throw StubError("Not your branch", "forbidden")
        all("hub").lastOrNull { it["branch_id"] == b["id"].toString() }
            .let { mapOf("lan" to it?.get("lan"), "seen_ago" to it?.let { h -> (System.currentTimeMillis() - h["seen"] as Long) / 1000 }) }
    }
    on["panel/hub-guests"] = { c -> all("guest").filter { g -> g["branch_id"]?.toString().let { it == null || it == c.s("branch_id") } } }
}

private fun StubStore.hubSync(c: Call): Any {
    val branch = c.s("branch_id")
    (all("hub").lastOrNull { it["branch_id"] == branch } ?: add("hub", mapOf("branch_id" to branch))).putAll(mapOf("lan" to c.s("lan"), "seen" to System.currentTimeMillis()))
    val mapped = LinkedHashMap<String, Any?>()
    JsonParser.parseString(c.s("push").ifBlank { "[]" }).asJsonArray.map { plain(it) as Map<*, *> }.forEach { item ->
        val uuid = item["uuid"].toString()
        val cloud = item["cloud_id"]?.let { find("order", it) } ?: all("order").firstOrNull { it["hub_uuid"] == uuid }
        @Suppress("UNCHECKED_CAST") val fields = (item["fields"] as? Map<String, Any?>).orEmpty()
        val o: Rec? = when {
            item["deleted"] == true -> { cloud?.let { all("order").remove(it) }; null }
            cloud != null -> cloud.apply { putAll(fields) }
            item["cloud_id"] != null -> null // gone here: the hub forgets it
            else -> add("order", fields + mapOf("hub_uuid" to uuid, "branch_id" to branch, "created" to item["created"]))
        }
        @Suppress("UNCHECKED_CAST") val lines = o?.get("items") as? List<Map<String, Any?>> ?: emptyList()
        o?.put("total", Math.round(lines.sumOf { (it["price"] as? Number ?: 0).toDouble() * (it["qty"] as? Number ?: 0).toDouble() } * 100) / 100.0)
        mapped[uuid] = o?.get("id")
    }
    val open = all("order").filter { it["branch_id"]?.toString() == branch && it["payment_status"] != "void" }
    return mapOf(
        "mapped" to mapped, "rejected" to emptyMap<String, Any?>(), "orders" to open, "active_ids" to open.map { it["id"] },
        "cursor_ts" to System.currentTimeMillis() / 1000, "cursor_id" to (open.maxOfOrNull { it["id"] as Int } ?: 0),
        "server_epoch" to System.currentTimeMillis() / 1000,
    )
}

/** JSON as plain maps, lists, whole numbers as Int and the rest as Double, String or Boolean. */
private fun plain(e: JsonElement): Any? = when {
    e.isJsonObject -> e.asJsonObject.entrySet().associateTo(LinkedHashMap()) { (k, v) -> k to plain(v) }
    e.isJsonArray -> e.asJsonArray.mapTo(ArrayList()) { plain(it) }
    e.isJsonNull -> null
    e.asJsonPrimitive.isBoolean -> e.asBoolean
    e.asJsonPrimitive.isNumber -> e.asDouble.let { if (it % 1.0 == 0.0 && Math.abs(it) < Int.MAX_VALUE) it.toInt() else it }
    else -> e.asString
}
