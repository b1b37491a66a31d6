package az.noqta.desktop.sections.menu

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/**
 * Ingredient: unit, cost per unit, min/max quantity, shelf life in
 * days, nutrition values and packs. An ingredient can also be
 * semi-finished, with its own recipe and yield.
 */
internal class Ing(val o: JsonObject) {
    val base = MIng(o)
    val id = i(o, "id")
    val name = s(o, "name")
    val unit = s(o, "unit")
    val cost = d(o, "cost_per_unit")
    val pricePerUnit get() = cost
    val supplier = s(o, "supplier")
    val minQty = dn(o, "min_qty")
    val maxQty = dn(o, "max_qty")
    val shelf = inn(o, "shelf_days")
    val kcal = dn(o, "kcal")
    val prot = dn(o, "prot")
    val fat = dn(o, "fat")
    val carb = dn(o, "carb")
    val perPiece = b(o, "per_piece")
    /**
     * Packs come from the MIng wrapper rather than being read from the JSON here.
     */
    val packs = base.packs

    // Semi-finished ingredient.
    val isSemi = i(o, "semi") != 0
    val isSemiFinished get() = isSemi
    /**
     * Only the exact value "expand" sets this; a missing or any other mode gives false.
     */
    val semiExpand = s(o, "semi_mode") == "expand"
    val recipe = os(o, "recipe")
    val semiYield = dn(o, "semi_yield")
    val semiHeat = d(o, "semi_heat")
}
