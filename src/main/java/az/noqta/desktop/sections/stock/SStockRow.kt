/*
 * Holds one stock row read from a JSON object. The companion's of reads each field by its key and
 * turns each entry of lots into an SLot.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn

import com.google.gson.JsonObject

data class SStockRow(
    val ingredientId: Int, val semi: Int, val name: String, val unit: String,
    val qty: Double, val byWh: Map<String, Double>, val lots: List<SLot>,
    val minQty: Double?, val packs: List<SPack>,
    val catId: Int = 0,
) {
    companion object {
        /**
         * Arguments follow the constructor order. catId's default of 0 applies only when a row is
         * built directly, because of always passes the stock_cat_id value.
         */
        fun of(o: JsonObject) = SStockRow(
            i(o, "ingredient_id"), i(o, "semi"), s(o, "name"), s(o, "unit"), d(o, "qty"),
            numMap(o, "by_wh"),
            os(o, "lots").map { SLot(d(it, "qty"), sn(it, "expires"), s(it, "lot_no")) },
            dn(o, "min_qty"), packs(o),
            i(o, "stock_cat_id"),
        )
    }
}
