/*
 * Wraps one menu item JSON object, reading most fields once when it is built. Title, composition
 * and the stop and status flags are computed on each access from those stored values. statusSort
 * ranks items for a list, so stopped, scheduled-stop and low-margin items can be grouped ahead of
 * normal ones.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.int_
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn

import com.google.gson.JsonObject

class MItem(val o: JsonObject) {
    val id: String = s(o, "id")
    val titleAz: String = s(o, "title_az")
    val titleEn: String = s(o, "title_en")
    val titleRu: String = s(o, "title_ru")
    val compAz: String = s(o, "composition_az")
    val compEn: String = s(o, "composition_en")
    val compRu: String = s(o, "composition_ru")
    val weight: Int = i(o, "weight")
    val price: Double = d(o, "price")
    val image: String = s(o, "image")
    val categoryId: String = s(o, "category_id")

    /**
     * When present(o, "in_stock") is false the item counts as in stock (1) rather than 0.
     */
    val inStock: Int =
        if (present(o, "in_stock")) i(o, "in_stock") else 1
    /**
     * Defaults to 1 when absent, so manualStopped stays false for items without this key.
     */
    val manualInStock: Int =
        if (present(o, "manual_in_stock")) i(o, "manual_in_stock") else 1
    val autoStop: String? = sn(o, "auto_stop")
    val cost: Double? = dn(o, "cost")
    val margin: Double? = dn(o, "margin")
    val marginPct: Double? = dn(o, "margin_pct")
    val markupPct: Double? = dn(o, "markup_pct")
    val marginMin: Double? = dn(o, "margin_min")
    val lowMargin: Boolean = b(o, "low_margin")
    val costPrice: Double? = dn(o, "cost_price")
    val department: String = s(o, "department")
    /**
     * Like the stock flags, this defaults to 1 when the key is absent.
     */
    val isComplimentary: Int =
        if (present(o, "is_complimentary")) {
            i(o, "is_complimentary")
        } else {
            1
        }
    val isKitchen: Int = i(o, "is_kitchen")
    val barcode: String = s(o, "barcode")
    val vat: String = s(o, "vat")
    val soldByWeight: Boolean = i(o, "sold_by_weight") != 0
    val isGoods: Boolean = i(o, "is_goods") != 0
    val goodsQty: Double? = dn(o, "goods_qty")
    val goodsUnit: String = s(o, "goods_unit")
    val pricePickup: Double? = dn(o, "price_pickup")
    val priceDelivery: Double? = dn(o, "price_delivery")
    val cookMin: Int? = inn(o, "cook_min")

    /**
     * sizes_edit wins over sizes whenever present reports it, and sizes is then ignored.
     */
    val sizes: List<JsonObject> =
        if (present(o, "sizes_edit")) {
            os(o, "sizes_edit")
        } else {
            os(o, "sizes")
        }
    val halfPortion: Boolean = i(o, "half_portion") != 0
    /**
     * A positive half_pct is clamped to 1..100, so 150 becomes 100 and 0.5 becomes 1. Zero or a
     * negative value falls back to 50.
     */
    val halfPct: Double =
        d(o, "half_pct").let { if (it > 0) it.coerceIn(1.0, 100.0) else 50.0 }

    val techcard: List<JsonObject> = os(o, "techcard_ingredients")
    val heatLoss: Double = d(o, "techcard_heat_loss")
    val techYield: Int? = inn(o, "techcard_yield")

    val modgroupIds: List<Int> = a(o, "modgroup_ids").map { int_(it) }

    val nutrition: JsonObject = o(o, "nutrition")

    val title: String get() = mPick(titleAz, titleEn, titleRu)
    /** The title as the products table names it. */
    val name: String get() = title
    /** Marked new by the back end. */
    val isNew: Boolean = b(o, "is_new")
    /** Priced as a mark-up on cost rather than by hand. */
    val markup: Boolean = b(o, "markup")
    val composition: String get() = mPick(compAz, compEn, compRu)

    val manualStopped: Boolean get() = manualInStock == 0
    val hasTechCard: Boolean get() = techcard.isNotEmpty()

    // Status ładu na liście: stop=0 · zaplanowane stop=1 · marża<min=2 · ok=3.
    val statusSort: Int
        get() = when {
            // The checks run in order, so a manually stopped item scores 0 even when autoStop is
            // set or its margin is low.
            manualStopped -> 0
            autoStop != null -> 1
            lowMargin -> 2
            else -> 3
        }
}
