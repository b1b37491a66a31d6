package az.noqta.stubs

// The menu section's paths that the resource/verb rule cannot answer: JSON fields kept as JSON
// (modifier options, combo slots, lunch courses), the ingredient import, supplier prices.

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.time.LocalDate

private val gson = Gson()

/** A JSON text field as plain maps and lists; null when it is no JSON. */
private fun json(text: String): Any? = runCatching { gson.fromJson(JsonParser.parseString(text), Any::class.java) }.getOrNull()

/** Saves like `-save`/`-update`: the record named by id, else a new one. */
private fun StubStore.keep(res: String, c: Call, fields: Map<String, Any?>): Rec =
    find(res, c.p["id"]?.toString()?.ifBlank { null })?.apply { putAll(fields) }
        ?: add(res, fields + if ("branch_id" !in fields && c.who?.branchId != null) mapOf("branch_id" to c.who.branchId.toString()) else emptyMap())

private fun StubStore.titles(id: Any?): Map<String, Any?> =
    find("menu", id)?.filterKeys { it in setOf("id", "title_az", "title_en", "title_ru", "price") } ?: mapOf("id" to id)

internal fun StubStore.menuPaths() {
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

    // Combos: chosen items and slots come back with the menu titles they name.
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
        )).let { mapOf("id" to it["id"]) }
    }
    on["panel/combo-create"] = combo
    on["panel/combo-update"] = combo

    // Lunches: days as numbers, courses as sent and today's courses with their dishes' titles.
    on["panel/bizlunch-save"] = { c ->
        @Suppress("UNCHECKED_CAST") val courses = json(c.s("courses")) as? Map<String, List<Map<String, Any?>>> ?: emptyMap()
        val days = c.s("days").split(',').mapNotNull { it.trim().toIntOrNull() }
        val today = LocalDate.now().dayOfWeek.value
        val todays = (courses["all"] ?: courses[today.toString()].orEmpty()).map { k ->
            k + ("items" to (k["items"] as? List<*>).orEmpty().map { titles(it.toString().removeSuffix(".0")) })
        }
        keep("bizlunch", c, c.p - "id" - "days" - "courses" + mapOf(
            "days" to days, "courses_raw" to courses, "courses_today" to todays,
            "available_now" to (c.s("active") == "1" && today in days && c.s("time_from") <= now() && now() < c.s("time_to")),
        )).let { mapOf("id" to it["id"]) }
    }
}

private fun now(): String = java.time.LocalTime.now().toString().take(5)
