/*
 * Holds one combo product, with titles in three languages, a stock flag and an extra price; its
 * companion builds it from a JSON object, and the title goes through pickName.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/**
 * Kombo məhsulu. `in_stock` gəlməyibsə, məhsul stokda sayılır.
 */
data class ComboItem(
    val id: Int,
    val az: String,
    val en: String,
    val ru: String,
    val inStock: Boolean,
    val extra: Double,
) {
    fun title(lang: String): String = pickName(lang, az, en, ru)
    companion object {
        // An absent in_stock key yields true without calling b on it.
        fun of(o: JsonObject) = ComboItem(
            o.i("id"), o.s("title_az"), o.s("title_en"), o.s("title_ru"),
            inStock = if (o.present("in_stock")) o.b("in_stock") else true,
            extra = o.d("extra"),
        )
    }
}
