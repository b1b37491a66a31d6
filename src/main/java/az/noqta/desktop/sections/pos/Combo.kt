package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/**
 * Kombo / banket. Yalnız göstərim adları dil seçir. Adlar boş gələ bilər →
 * serverTitle zəncirvari geri çəkilmə ilə başlığı verir.
 *  - banquet: `kind == "banquet"` olduqda true.
 */
data class Combo(
    val id: Int,
    val az: String,
    val en: String,
    val ru: String,
    val price: Double,
    val fixed: List<ComboItem>,
    val slots: List<ComboSlot>,
    val banquet: Boolean = false,
    val allItems: Boolean = false,
    val allowed: List<ComboItem> = emptyList(),
) {
    /**
     * Display title chosen by language through pickName, while serverTitle ignores the language
     * and follows the fixed az, en, ru order.
     */
    fun title(lang: String): String = pickName(lang, az, en, ru)
    /** Heç vaxt boş olmayan başlıq: az→en→ru→(banket?"Banket":"Kombo"). */
    val serverTitle: String get() = az.ifBlank { en.ifBlank { ru } }
        .ifBlank { if (banquet) "Banket" else "Kombo" }

    companion object {
        /**
         * Builds a combo from a server object; kind equal to "banquet" sets banquet, and any other
         * kind, or none, leaves it false.
         */
        fun of(o: JsonObject): Combo = Combo(
            id = o.i("id"),
            az = o.s("title_az"),
            en = o.s("title_en"),
            ru = o.s("title_ru"),
            price = o.d("price"),
            fixed = o.os("fixed").map { ComboItem.of(it) },
            slots = o.os("slots").map { s ->
                // Slot entries that are not JSON objects are left out.
                ComboSlot(
                    s.s("name_az"), s.s("name_en"), s.s("name_ru"),
                    s.os("options").map { ComboItem.of(it) },
                )
            },
            banquet = o.s("kind") == "banquet",
            allItems = o.b("all_items"),
            allowed = o.os("allowed").map { ComboItem.of(it) },
        )
    }
}
