package az.noqta.stubs

// The menu section's paths that the resource/verb rule cannot answer: JSON fields kept as JSON
// (modifier options, combo slots, lunch courses), the ingredient import, supplier prices.

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.time.LocalDate

private val gson = Gson()
private val COST_METHODS = listOf("average", "fifo", "last")

/** A JSON text field as plain maps and lists; null when it is no JSON. */
private fun json(text: String): Any? = runCatching { gson.fromJson(JsonParser.parseString(text), Any::class.java) }.getOrNull()

/** Saves like `-save`/`-update`: the record named by id, else a new one. */
private fun StubStore.keep(res: String, c: Call, fields: Map<String, Any?>): Rec =
    find(res, c.p["id"]?.toString()?.ifBlank { null })?.apply { putAll(fields) }
        ?: add(res, fields + if ("branch_id" !in fields && c.who?.branchId != null) mapOf("branch_id" to c.who.branchId.toString()) else emptyMap())

private fun StubStore.titles(id: Any?): Map<String, Any?> =
    find("menu", id)?.let { m -> m.filterKeys { it in setOf("id", "title_az", "title_en", "title_ru", "price") } + ("in_stock" to if (num(m["manual_in_stock"], 1.0) == 0.0) 0 else 1) }
        ?: mapOf("id" to id)

/** Titles of the combos and lunches that name the product [id]: the places that keep it from being deleted. */
private fun StubStore.usedIn(id: Any?): List<String> {
    val key = id.toString()
    fun named(v: Any?) = v.toString().removeSuffix(".0") == key
    val combos = all("combo").filter { c ->
        c["item_ids"].toString().split(',').any { it.trim() == key } ||
            (c["slots"] as? List<*>).orEmpty().any { sl -> ((sl as? Map<*, *>)?.get("options") as? List<*>).orEmpty().any { named((it as? Map<*, *>)?.get("id")) } }
    }
    val lunches = all("bizlunch").filter { l ->
        (l["courses_raw"] as? Map<*, *>).orEmpty().values.any { ks -> (ks as? List<*>).orEmpty().any { k -> ((k as? Map<*, *>)?.get("items") as? List<*>).orEmpty().any(::named) } }
    }
    return (combos + lunches).map { it["title_az"].toString() }
}

/** A stored number field; blank or unreadable text counts as [def]. */
private fun num(v: Any?, def: Double = 0.0): Double = v?.toString()?.replace(',', '.')?.toDoubleOrNull() ?: def

internal fun StubStore.menuPaths() {
    // Products: sizes come as JSON text and are kept as a list, blank fields are not kept (a number left
    // empty is no number); the list names where each product is used. A shop's level prices come as
    // level_price[k] and are kept as level_prices {k: price}; a blank one clears its level.
    val menuSave: (Call) -> Any? = { c ->
        val sizes = c.p["sizes"]?.let { json(it.toString()) }
        val typed = c.p.filterKeys { it.startsWith("level_price[") }
        val levels = LinkedHashMap((find("menu", c.p["id"]?.toString()?.ifBlank { null })?.get("level_prices") as? Map<*, *>).orEmpty().mapKeys { it.key.toString() })
        typed.forEach { (k, v) -> val key = k.removePrefix("level_price[").removeSuffix("]"); if (num(v) > 0) levels[key] = num(v) else levels.remove(key) }
        keep("menu", c, (c.p - "id" - "sizes" - typed.keys).filterValues { it.toString().isNotBlank() } + (if (sizes != null) mapOf("sizes" to sizes) else emptyMap()) +
            (if (typed.isNotEmpty()) mapOf("level_prices" to levels) else emptyMap()))
    }
    on["panel/menu-create"] = menuSave
    on["panel/menu-update"] = { c -> find("menu", c.p["id"]) ?: notFound(); menuSave(c) }
    // in_stock is the column's value: 1 unless the product is stopped by hand.
    @Suppress("UNCHECKED_CAST")
    on["panel/menu-list"] = { c -> (generic(c) as List<Rec>).map { LinkedHashMap(it).apply {
        put("used_in", usedIn(it["id"]))
        put("in_stock", if (num(it["manual_in_stock"], 1.0) == 0.0) 0 else num(it["in_stock"], 1.0).toInt())
    } } }
    on["panel/menu-delete"] = { c ->
        val used = usedIn(c.p["id"])
        if (used.isNotEmpty()) throw StubError("In use: " + used.joinToString(), "in_use")
        generic(c)
    }
    // A hand stop flips manual_in_stock (1 when never set).
    on["panel/menu-stock-toggle"] = { c ->
        val m = find("menu", c.p["id"]) ?: notFound()
        m["manual_in_stock"] = if (num(m["manual_in_stock"], 1.0) == 0.0) 1 else 0
        mapOf("manual_in_stock" to m["manual_in_stock"])
    }
    // Bulk edit of the products named in ids: stock, price (+value % or amount, rounded to round),
    // category, vat, department, delete. Answers how many were changed.
    on["panel/menu-bulk"] = { c ->
        val hits = c.s("ids").split(',').mapNotNull { id -> find("menu", id.trim()) }
        hits.forEach { m ->
            when (c.s("action")) {
                "stock" -> m["manual_in_stock"] = c.s("in_stock").toIntOrNull() ?: 1
                "price" -> {
                    val p = num(m["price"]); val v = num(c.p["value"]); val step = num(c.p["round"], 0.01).takeIf { it > 0 } ?: 0.01
                    val raw = if (c.s("mode") == "amount") p + v else p * (100 + v) / 100
                    m["price"] = (Math.round(raw / step) * step).let { Math.round(it * 100) / 100.0 }.toString()
                }
                "category" -> m["category_id"] = c.s("categoryId")
                "vat" -> m["vat"] = c.s("vatRate")
                "department" -> m["department"] = c.s("departmentId")
                "delete" -> if (usedIn(m["id"]).isEmpty()) all("menu").remove(m)
                else -> throw StubError("Unknown action", "bad_action")
            }
        }
        mapOf("done" to hits.size)
    }
    // One size of a product, named by its k: an update replaces the size's fields, a delete drops it.
    @Suppress("UNCHECKED_CAST")
    fun sizes(c: Call) = (find("menu", c.p["id"]) ?: notFound())["sizes"] as? MutableList<MutableMap<String, Any?>> ?: notFound()
    fun sizeOf(c: Call): (Map<String, Any?>) -> Boolean = { z -> num(z["k"]).toInt().toString() == c.s("size_id") }
    on["panel/menu-size-update"] = { c -> (sizes(c).firstOrNull(sizeOf(c)) ?: notFound()).apply { putAll(c.p - "id" - "size_id") } }
    on["panel/menu-size-delete"] = { c -> if (!sizes(c).removeIf(sizeOf(c))) notFound(); null }
    // A product's photo: its bytes are kept, and the product names the address that serves them.
    on["panel/menu-image-upload"] = { c ->
        val m = find("menu", c.p["id"]) ?: notFound()
        val bytes = c.files[c.s("image")] ?: throw StubError("No image", "no_file")
        val img = add("menu_image", mapOf("menu_id" to m["id"], "name" to c.s("image"), "bytes" to bytes))
        m["image"] = "media/menu-image?id=${img["id"]}"
        mapOf("url" to m["image"])
    }
    on["media/menu-image"] = { c -> find("menu_image", c.p["id"])?.get("bytes") ?: notFound() }
    // Product rows from a spreadsheet (the export's columns): a row whose id is stored updates it,
    // the others are new; the category is named by its name, in_stock is the hand stop. apply=0 only counts.
    on["panel/menu-import"] = { c ->
        @Suppress("UNCHECKED_CAST") val rows = json(c.s("rows")) as? List<Map<String, Any?>> ?: throw StubError("No rows", "bad_rows")
        var new = 0; var update = 0
        rows.forEach { r ->
            // The export names a subcategory as "Parent › Child".
            val cat = r["category"]?.toString()?.ifBlank { null }?.substringAfterLast(" › ")?.trim()
                ?.let { t -> all("category").firstOrNull { k -> listOf("name_az", "name_en", "name_ru").any { k[it] == t } } }
            val f = (r - "id" - "category" - "in_stock").filterValues { it.toString().isNotBlank() } +
                (cat?.let { mapOf("category_id" to it["id"].toString()) } ?: emptyMap()) +
                (r["in_stock"]?.toString()?.ifBlank { null }?.let { mapOf("manual_in_stock" to num(it).toInt()) } ?: emptyMap())
            val hit = find("menu", r["id"]?.toString()?.removeSuffix(".0")?.ifBlank { null })
            if (hit != null) { update++; if (c.s("apply") == "1") hit.putAll(f) }
            else { new++; if (c.s("apply") == "1") add("menu", f + ("branch_id" to c.s("branch_id"))) }
        }
        mapOf("counts" to mapOf("new" to new, "update" to update))
    }
    // A product's tech card (its ingredients per portion, heat loss, yield) and its modifier groups
    // are kept on the product, as the list gives them back.
    on["panel/techcard-save"] = { c ->
        val m = find("menu", c.p["menu_id"]) ?: notFound()
        m["techcard_ingredients"] = json(c.s("ingredients")) ?: emptyList<Any>()
        m["techcard_heat_loss"] = num(c.p["heat_loss_pct"])
        m["techcard_yield"] = c.s("yield").toDoubleOrNull()?.toInt()
        // Each save is kept as a version of the card, with its time; restoring one puts it back.
        add("techversion", mapOf("entity" to "menu", "entity_id" to m["id"].toString(), "created_at" to java.time.LocalDateTime.now(BAKU).format(AT),
            "card" to m.filterKeys { it.startsWith("techcard_") }))
        mapOf("id" to m["id"])
    }
    on["panel/techversion-list"] = { c -> all("techversion").filter { it["entity"] == c.s("entity") && it["entity_id"] == c.s("entity_id") }.reversed().map { it - "card" } }
    on["panel/techversion-restore"] = { c ->
        val v = find("techversion", c.p["id"]) ?: notFound()
        @Suppress("UNCHECKED_CAST") (find("menu", v["entity_id"]) ?: notFound()).putAll(v["card"] as Map<String, Any?>)
        mapOf("id" to v["entity_id"])
    }
    on["panel/menu-modgroups-save"] = { c ->
        val m = find("menu", c.p["menu_id"]) ?: notFound()
        m["modgroup_ids"] = c.s("ids").split(',').mapNotNull { it.trim().toIntOrNull() }
        mapOf("modgroup_ids" to m["modgroup_ids"])
    }
    on["panel/modgroup-save"] = { c -> keep("modgroup", c, c.p - "id" + ("options" to (json(c.s("options")) ?: emptyList<Any>()))) }

    // rows: JSON list of field maps; a row whose id is stored updates it, the others are new.
    // apply=0 only counts.
    on["panel/ingredient-import"] = { c ->
        @Suppress("UNCHECKED_CAST") val rows = json(c.s("rows")) as? List<Map<String, Any?>> ?: throw StubError("No rows", "bad_rows")
        var new = 0; var update = 0
        rows.forEach { r ->
            val hit = find("ingredient", r["id"]?.toString()?.ifBlank { null })
            if (hit != null) { update++; if (c.s("apply") == "1") hit.putAll(r - "id") }
            else { new++; if (c.s("apply") == "1") add("ingredient", r - "id") }
        }
        mapOf("counts" to mapOf("new" to new, "update" to update))
    }
    // Stored supplier prices grouped by ingredient id.
    on["panel/supplier-prices"] = { all("supplier_price").groupBy { it["ingredient_id"].toString() } }

    // Combos: chosen items and slots come back with the menu titles they name; a photo's bytes are
    // kept like a product's, and the combo names the address that serves them.
    val combo: (Call) -> Any? = { c ->
        @Suppress("UNCHECKED_CAST") val slots = (json(c.s("slots")) as? List<Map<String, Any?>>).orEmpty().map { sl ->
            sl + ("options" to (sl["options"] as? List<Map<String, Any?>>).orEmpty().map { o -> titles(o["id"].toString().removeSuffix(".0")) + ("extra" to o["extra"]) })
        }
        val ids = (c.p["item_ids"] as? List<*>).orEmpty().map { it.toString() }
        val all = c.s("all_items") == "1"
        keep("combo", c, c.p - "id" - "item_ids" - "slots" + mapOf(
            "item_ids" to if (all) "*" else ids.joinToString(","), "all_items" to all, "slots" to slots,
            "fixed" to if (c.s("kind") == "banquet") emptyList() else ids.map(::titles),
            "allowed" to if (c.s("kind") == "banquet" && !all) ids.map(::titles) else emptyList<Any>(),
        )).also { cb ->
            val bytes = c.files[c.s("image")]
            if (bytes != null) cb["image"] = "media/menu-image?id=" + add("menu_image", mapOf("combo_id" to cb["id"], "name" to c.s("image"), "bytes" to bytes))["id"]
        }.let { mapOf("id" to it["id"]) }
    }
    on["panel/combo-create"] = combo
    on["panel/combo-update"] = combo
    // available is the column's value: on unless the record says otherwise (the editor never sends it).
    @Suppress("UNCHECKED_CAST")
    on["panel/combo-list"] = { c -> (generic(c) as List<Rec>).map { it + ("available" to (it["available"]?.toString() !in setOf("0", "false"))) } }

    // The business's default category margin (blank: off) and its costing method, one record each.
    on["panel/margin-config"] = { c ->
        val cfg = all("margin-config").firstOrNull() ?: add("margin-config", mapOf("margin_min" to null))
        if (c.method == "POST") cfg["margin_min"] = c.s("margin_min").ifBlank { null }?.let { it.toDoubleOrNull() ?: throw StubError("Bad margin", "bad_margin") }
        mapOf("margin_min" to cfg["margin_min"])
    }
    on["panel/cost-method"] = { c ->
        val cfg = all("cost-method").firstOrNull() ?: add("cost-method", mapOf("method" to COST_METHODS.first()))
        if (c.method == "POST") cfg["method"] = c.s("method").takeIf { it in COST_METHODS } ?: throw StubError("Unknown method", "bad_method")
        mapOf("method" to cfg["method"], "methods" to COST_METHODS)
    }

    // The lunch section's name on the menu, per branch in three languages; the lunch list carries it.
    fun label(c: Call) = all("bizlunch-label").lastOrNull { it["branch_id"].toString() == c.s("branch_id").ifBlank { c.who?.branchId?.toString() } }
    on["panel/bizlunch-label-save"] = { c ->
        (label(c) ?: add("bizlunch-label", mapOf("branch_id" to c.s("branch_id").ifBlank { c.who?.branchId?.toString() }))).apply {
            put("az", c.s("label_az")); put("ru", c.s("label_ru")); put("en", c.s("label_en"))
        }.filterKeys { it in setOf("az", "ru", "en") }
    }
    on["panel/bizlunch-list"] = { c -> Root(generic(c), mapOf("section" to listOf("az", "ru", "en").associateWith { label(c)?.get(it) ?: "" })) }

    // Lunches: days as numbers, courses as sent and today's courses with their dishes' titles.
    on["panel/bizlunch-save"] = { c ->
        @Suppress("UNCHECKED_CAST") val courses = json(c.s("courses")) as? Map<String, List<Map<String, Any?>>> ?: emptyMap()
        val days = c.s("days").split(',').mapNotNull { it.trim().toIntOrNull() }
        val today = LocalDate.now(BAKU).dayOfWeek.value
        val todays = (courses["all"] ?: courses[today.toString()].orEmpty()).map { k ->
            k + ("items" to (k["items"] as? List<*>).orEmpty().map { titles(it.toString().removeSuffix(".0")) })
        }
        keep("bizlunch", c, c.p - "id" - "days" - "courses" + mapOf(
            "days" to days, "courses_raw" to courses, "courses_today" to todays,
            "available_now" to (c.s("active") == "1" && today in days && c.s("time_from") <= now() && now() < c.s("time_to")),
        )).let { mapOf("id" to it["id"]) }
    }
}

private fun now(): String = java.time.LocalTime.now(BAKU).toString().take(5)
