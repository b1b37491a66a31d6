/*
 * Holds one stock line for an ingredient, with quantity, an optional unit cost and a VAT rate,
 * built from a JSON object.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

data class SPOLine(
    val ingredientId: Int,
    val name: String,
    val unit: String,
    val qty: Double,
    val unitCost: Double?,
    val vat: String,
) {
    companion object {
        /**
         * Reads ingredient_id, ingredient_name, unit, qty, unit_cost and vat_rate in field order;
         * only unit_cost fills a nullable field.
         */
        fun of(o: JsonObject) = SPOLine(i(o, "ingredient_id"), s(o, "ingredient_name"), s(o, "unit"),
            d(o, "qty"), dn(o, "unit_cost"), s(o, "vat_rate"))
    }
}
