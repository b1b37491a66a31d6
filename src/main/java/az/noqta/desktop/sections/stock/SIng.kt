package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

/** Ingredient with unit, cost, packs and an optional semi-product recipe. */
data class SIng(
    val id: Int, val name: String, val unit: String, val cost: Double,
    val minQty: Double?,
    val shelfDays: Int?,
    val packs: List<SPack>,
    val semi: Int,
    val semiMode: String,
    val recipe: List<SRecipe>,
    val semiYield: Double?,
) {
    /**
     * Nullable fields use dn and inn so an absent min_qty, shelf_days or semi_yield stays null.
     */
    companion object {
        /**
         * Each recipe entry keeps only ingredient_id and qty.
         */
        fun of(o: JsonObject) = SIng(
            i(o, "id"), s(o, "name"), s(o, "unit"), d(o, "cost_per_unit"),
            dn(o, "min_qty"), inn(o, "shelf_days"), packs(o),
            i(o, "semi"),
            // A blank semi_mode defaults to "produce".
            s(o, "semi_mode").ifBlank { "produce" },
            os(o, "recipe").map { SRecipe(i(it, "ingredient_id"), d(it, "qty")) },
            dn(o, "semi_yield"),
        )
    }

    /**
     * Display label, e.g. name "Flour" with unit "kg" gives "Flour (kg)".
     */
    val label get() = "$name ($unit)"
    /** Can stock-in be done against this ingredient? Not for "expand" semis. */
    val stockable get() = semi == 0 || semiMode != "expand"
}
