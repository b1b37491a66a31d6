/*
 * Holds one editable size as Compose state and turns it into a save payload. Its techcard rows
 * reach the payload only while ownTc is true; otherwise an empty list is sent even if rows remain
 * in tc.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SizeDraft(
    val k: Int = 0, az: String = "", en: String = "", ru: String = "",
    price: String = "", factor: String = "1", ownTc: Boolean = false,
    tc: List<SizeTcDraft> = emptyList()
) {
    /**
     * Names sit in a state map keyed by language code; payload reads az, en and ru, treating a
     * missing key as empty.
     */
    val names = mutableStateMapOf("az" to az, "en" to en, "ru" to ru)
    var price by mutableStateOf(price)
    var factor by mutableStateOf(factor)
    var ownTc by mutableStateOf(ownTc)
    /**
     * Copies the given rows into a new state list, so adding or removing rows leaves the caller's
     * list alone; the row objects themselves are shared.
     */
    val tc = mutableStateListOf<SizeTcDraft>().apply { addAll(tc) }

    /** Builds the save payload; techcard rows without an ingredient or a positive quantity are dropped. */
    fun payload(): Map<String, Any> {
        val bom = if (ownTc)
            // Example: rows (ingId 3, positive qty) and (ingId 0, positive qty) yield only the
            // first; a qty that mNum turns into null or a value not above zero is dropped too.
            tc.mapNotNull { r -> mNum(r.qty).let { q -> if (r.ingId > 0 && q != null && q > 0) mapOf("ingredient_id" to r.ingId, "qty" to q) else null } }
        else emptyList<Map<String, Any>>()
        // A linked map keeps insertion order, so keys come out in the order set below.
        val p = linkedMapOf<String, Any>()
        p["k"] = k
        // When mNum gives null, price falls back to 0.0 and factor to 1.0, so both keys always
        // carry a number.
        p["price"] = mNum(price) ?: 0.0
        p["factor"] = mNum(factor) ?: 1.0
        p["name_az"] = (names["az"] ?: "").trim()
        p["name_en"] = (names["en"] ?: "").trim()
        p["name_ru"] = (names["ru"] ?: "").trim()
        p["techcard"] = bom
        return p
    }
}
