/*
 * Holds the editable state of one menu item for a Compose form, fills it from an MItem and turns
 * it back into ordered string key/value pairs for saving. The companion's from copies each MItem
 * value into a new draft and shows zero or placeholder values, such as category "0", as empty
 * inputs. fields then reads the same properties, parses numeric text with mNum and appends one
 * pair per form key, adding shop-only keys when shop is true. Because each property is Compose
 * state, edits made in the form are what the next fields call reads.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import az.noqta.desktop.core.d
import az.noqta.desktop.core.dbl
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s

/**
 * Mutable edit model for a menu item, holding every editable field as Compose state.
 */
class MenuDraft(val id: String? = null) {
    /**
     * Keys are fixed to the three languages that fields() loops over; from() overwrites these
     * entries rather than adding new ones.
     */
    val titles = mutableStateMapOf("az" to "", "en" to "", "ru" to "")
    val comps = mutableStateMapOf("az" to "", "en" to "", "ru" to "")
    var categoryId by mutableStateOf("")
    var weight by mutableStateOf("")
    var price by mutableStateOf("")
    var costPrice by mutableStateOf("")
    var department by mutableStateOf("")
    var barcode by mutableStateOf("")
    var soldByWeight by mutableStateOf(false)
    var isGoods by mutableStateOf(false)
    var pricePickup by mutableStateOf("")
    var priceDelivery by mutableStateOf("")
    var cookMin by mutableStateOf("")
    val sizes = mutableStateListOf<SizeDraft>()
    var halfPortion by mutableStateOf(false)
    /**
     * Matches the "50" that fields() sends when this text does not parse.
     */
    var halfPct by mutableStateOf("50")
    var vat by mutableStateOf("")
    /**
     * New drafts start as complimentary; from() replaces this with the item's isComplimentary
     * flag.
     */
    var complimentary by mutableStateOf(true)
    var kcal by mutableStateOf("")
    var prot by mutableStateOf("")
    var fat by mutableStateOf("")
    var carb by mutableStateOf("")
    var isKitchen by mutableStateOf(false)
    var image by mutableStateOf("")

    // Shop-only fields, sent only when fields() is called with shop = true.
    var measureUnit by mutableStateOf("")
    var qaimeCode by mutableStateOf("")   // 10 digits when set, see qaimeOk
    var serialReq by mutableStateOf(false)
    var warrantyM by mutableStateOf("")
    val levelPrices = mutableStateMapOf<Int, String>() // price level id -> value

    /**
     * True when at least one language has a non-blank title, so a draft with only en = "Tea"
     * counts as titled.
     */
    val hasTitle get() = titles.values.any { it.isNotBlank() }
    /**
     * Blank passes; otherwise only the digits count, so "12-345-678-90" passes with ten digits
     * while "123" fails.
     */
    val qaimeOk get() = qaimeCode.isBlank() || qaimeCode.filter { it.isDigit() }.length == 10

    /** Form-field list for saving the item. */
    fun fields(branchId: Int, shop: Boolean = false, levels: List<Int> = emptyList()): List<Pair<String, String>> {
        // Pairs are appended in a fixed order, and keys like title_az or level_price[3] are the
        // literal form names, so renaming one changes what is posted.
        val f = mutableListOf<Pair<String, String>>()
        for (l in listOf("az", "en", "ru")) {
            f += "title_$l" to (titles[l] ?: "")
            f += "composition_$l" to (comps[l] ?: "")
        }
        // An existing item is identified by its id; only a new draft, whose id is null, carries
        // the branch it is created in.
        if (id != null) f += "id" to id else f += "branch_id" to branchId.toString()
        f += "category_id" to categoryId
        f += "weight" to weight.trim()
        // When sizes exist and the product is not sold by weight, the first size's
        // price is sent as the main price; otherwise the price field itself.
        val mainPrice = if (!soldByWeight) sizes.firstOrNull()?.let { mNum(it.price) } else null
        // Example: sizes [S at "4.5"] with soldByWeight false sends the first size's parsed price.
        // If that size price does not parse, the price field is parsed instead; if that also
        // fails, the raw price text is sent unchanged.
        f += "price" to ((mainPrice ?: mNum(price))?.let { mq(it, 2) } ?: price)
        // Unparsable cost, pickup, delivery and nutrition values are sent as an empty string
        // rather than left out.
        f += "cost_price" to (mNum(costPrice)?.let { mq(it) } ?: "")
        f += "department" to department
        f += "barcode" to barcode
        f += "sold_by_weight" to if (soldByWeight) "1" else "0"
        f += "is_goods" to if (isGoods) "1" else "0"
        f += "price_pickup" to (mNum(pricePickup)?.let { mq(it, 2) } ?: "")
        f += "price_delivery" to (mNum(priceDelivery)?.let { mq(it, 2) } ?: "")
        f += "cook_min" to cookMin.trim()
        // Sizes are sent on every save, even when soldByWeight makes the main price ignore them.
        f += "sizes" to mJson(sizes.map { it.payload() })
        f += "half_portion" to if (halfPortion) "1" else "0"
        // Out-of-range input is clamped, so "150" becomes 100.0 and "0" becomes 1.0 before
        // formatting.
        f += "half_pct" to (mNum(halfPct)?.let { mq(it.coerceIn(1.0, 100.0)) } ?: "50")
        f += "vat" to vat
        f += "is_complimentary" to if (complimentary) "1" else "0"
        f += "kcal_m" to (mNum(kcal)?.let { mq(it) } ?: "")
        f += "prot_m" to (mNum(prot)?.let { mq(it) } ?: "")
        f += "fat_m" to (mNum(fat)?.let { mq(it) } ?: "")
        f += "carb_m" to (mNum(carb)?.let { mq(it) } ?: "")
        f += "is_kitchen" to if (isKitchen) "1" else "0"
        if (shop) {
            f += "measure_unit" to measureUnit
            f += "qaime_code" to qaimeCode.filter { it.isDigit() }
            f += "shop_extras" to "1"
            f += "serial_req" to if (serialReq) "1" else "0"
            // Keeps at most the first three digits: "24 months" sends "24", "1200" sends "120",
            // and text without digits sends "0".
            f += "warranty_m" to (warrantyM.filter { it.isDigit() }.take(3).ifEmpty { "0" })
            for (k in levels) {
                // Only ids listed in levels are sent; a missing, unparsable, zero or negative
                // entry is sent as empty.
                f += "level_price[$k]" to (mNum(levelPrices[k] ?: "")?.takeIf { it > 0 }?.let { mq(it, 2) } ?: "")
            }
        }
        return f
    }

    companion object {
        /**
         * Delegates to from() unchanged.
         */
        fun fromItem(m: MItem): MenuDraft = from(m)

        fun from(m: MItem): MenuDraft = MenuDraft(m.id).also { d ->
            d.titles["az"] = m.titleAz; d.titles["en"] = m.titleEn; d.titles["ru"] = m.titleRu
            d.comps["az"] = m.compAz; d.comps["en"] = m.compEn; d.comps["ru"] = m.compRu
            // Category "0" loads as no selection and a weight of zero or less as an empty input,
            // so both are posted back as empty text.
            d.categoryId = if (m.categoryId == "0") "" else m.categoryId
            d.weight = if (m.weight > 0) m.weight.toString() else ""
            d.price = mq(m.price, 2)
            d.costPrice = mField(m.costPrice)
            d.department = m.department
            d.barcode = m.barcode
            d.soldByWeight = m.soldByWeight
            d.isGoods = m.isGoods
            d.pricePickup = mField(m.pricePickup)
            d.priceDelivery = mField(m.priceDelivery)
            d.cookMin = m.cookMin?.toString() ?: ""
            d.sizes.addAll(m.sizes.map { sz ->
                val tc = os(sz, "techcard")
                SizeDraft(
                    k = i(sz, "k"), az = s(sz, "name_az"), en = s(sz, "name_en"),
                    ru = s(sz, "name_ru"), price = mq(d(sz, "price"), 2),
                    // An absent factor defaults to 1.
                    factor = mq(if (present(sz, "factor")) d(sz, "factor") else 1.0),
                    ownTc = tc.isNotEmpty(),
                    tc = tc.map { SizeTcDraft(i(it, "ingredient_id"), mq(d(it, "qty"))) },
                )
            })
            d.halfPortion = m.halfPortion
            d.halfPct = mq(m.halfPct)
            d.vat = m.vat
            // Any non-zero flag counts as true here, while fields() writes it back only as "1" or
            // "0".
            d.complimentary = m.isComplimentary != 0
            d.kcal = mField(dn(m.o, "kcal_m"))
            d.prot = mField(dn(m.o, "prot_m"))
            d.fat = mField(dn(m.o, "fat_m"))
            d.carb = mField(dn(m.o, "carb_m"))
            d.isKitchen = m.isKitchen != 0
            d.image = m.image
            // The unit is trimmed and lowercased on load, so it is posted in that form on the next
            // save.
            d.measureUnit = s(m.o, "measure_unit").trim().lowercase()
            d.qaimeCode = s(m.o, "qaime_code")
            d.serialReq = i(m.o, "serial_req") == 1
            d.warrantyM = i(m.o, "warranty_m").let { if (it > 0) it.toString() else "" }
            // Only positive level prices are loaded.
            o(m.o, "level_prices").entrySet().forEach { (lid, v) ->
                val k = lid.toIntOrNull()
                if (k != null) {
                    val num = dbl(v)
                    if (num > 0) d.levelPrices[k] = mq(num, 2)
                }
            }
        }
    }
}
