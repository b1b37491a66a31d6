package az.noqta.desktop.sections.menu

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt

import com.google.gson.JsonObject

/** Combos ("kombo set" / banquet) — both combo kinds.
 *   - Combo: fixed items plus pick-one slots (`{name_*, options:[...]}`).
 *   - Banquet menu = `kind:"banquet"`: `all_items:true` or `item_ids` of `*` means the
 *     whole menu qualifies, otherwise only the `allowed` items. */
internal class Combo(val o: JsonObject) {
    val id = i(o, "id"); val az = s(o, "title_az"); val en = s(o, "title_en"); val ru = s(o, "title_ru")
    val price = d(o, "price"); val image = s(o, "image"); val itemIds = s(o, "item_ids")
    val fixed = os(o, "fixed"); val slots = os(o, "slots")
    val banquet = s(o, "kind") == "banquet"
    /**
     * A "*" item_ids, even with surrounding spaces, means the whole menu, same as all_items.
     */
    val allItems = b(o, "all_items") || itemIds.trim() == "*"
    val allowed = os(o, "allowed")            // banquet subset
    val title get() = mPick(az, en, ru)

    /** Compact guide line for both modes. */
    val summary: String
        get() {
            // In banquet mode slots and fixed items are ignored; an empty allowed list yields the
            // tag followed by nothing.
            if (banquet) return wt("banquet_tag") + " · " + (if (allItems) wt("banquet_summary_all")
                else allowed.joinToString(", ") { mPick(s(it, "title_az"), s(it, "title_en"), s(it, "title_ru")) })
            val parts = ArrayList<String>()
            if (fixed.isNotEmpty()) parts.add(fixed.joinToString(", ") { mPick(s(it, "title_az"), s(it, "title_en"), s(it, "title_ru")) })
            for (sl in slots) {
                val n = mPick(s(sl, "name_az"), s(sl, "name_en"), s(sl, "name_ru"))
                // An unnamed slot drops the "name: " prefix and lists just its options.
                val line = (if (n.isEmpty()) "" else "$n: ") + os(sl, "options").joinToString(" / ") {
                    // An extra of exactly 0.0 is hidden, so a free option shows only its title;
                    // e.g. extra 1.5 appends " +" and the formatted 1.5.
                    mPick(s(it, "title_az"), s(it, "title_en"), s(it, "title_ru")) + (if (d(it, "extra") != 0.0) " +" + cur(d(it, "extra")) else "")
                }
                parts.add(line)
            }
            // With no fixed items and no slots the summary is an empty string.
            return parts.joinToString(" · ")
        }
}
