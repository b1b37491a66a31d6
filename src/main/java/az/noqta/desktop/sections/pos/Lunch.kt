package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/** A business lunch on sale now: its price and today's courses, each a choice of dishes. */
data class Lunch(val id: Int, val az: String, val en: String, val ru: String, val price: Double, val courses: List<ComboSlot>) {
    fun title(lang: String): String = pickName(lang, az, en, ru)

    companion object {
        fun of(o: JsonObject) = Lunch(
            i(o, "id"), s(o, "title_az"), s(o, "title_en"), s(o, "title_ru"), d(o, "price"),
            os(o, "courses_today").map { c -> ComboSlot(s(c, "name_az"), s(c, "name_en"), s(c, "name_ru"), os(c, "items").map(ComboItem::of)) },
        )
    }
}

/** A lunch, combo or banquet line of the cart: the picks, the line's title and price, its az parts. */
data class LunchPick(
    val lunchId: Int, val choices: List<Int>, val title: String, val price: Double, val comps: List<String>, val qty: Int,
    val combo: Boolean = false, val banquet: Boolean = false, val bqItems: List<Pair<Int, Int>> = emptyList(), val course: Int? = null,
)
