package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.ShopMath
import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.dbl
import az.noqta.desktop.core.i
import az.noqta.desktop.core.int_
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

data class MenuItem(
  val id: String,
  val az: String,
  val en: String,
  val ru: String,
  val price: Double,
  val image: String,
  val categoryId: String,
  val inStock: Boolean,
  val department: String,
  val modgroupIds: List<Int>,
  val barcode: String,
  val byWeight: Boolean,
  val isGoods: Boolean,
  val goodsQty: Double?,
  val goodsUnit: String,
  // Per-order-type item overrides (0 = not set → fall back to order-type %).
  val pricePickup: Double,
  val priceDelivery: Double,
  val sizes: List<ItemSize>,
  // Unit of measure, "kg" unless given.
  val measureUnit: String = "kg",
  val serialReq: Boolean = false,
  // Per-level unit price overrides, keyed by employee level.
  val levelPrices: Map<String, Double> = emptyMap(),
) {
  /** An item priced per size (not sold by weight). */
  val sized: Boolean get() = !byWeight && sizes.isNotEmpty()
  /** Whether a sized item's first size is the full portion. */
  val fullFirst: Boolean get() = sized && sizes[0].full

  fun title(lang: String): String = pickName(lang, az, en, ru)

  /**
   * A delivery/pickup line uses the item's own per-type price when set
   * (rounded to cents); otherwise the %-adjusted base price is used.
   */
  fun typedPrice(type: String, pct: Double): Double {
    val own = when {
      // A sized item whose first size is not the full portion skips the per-type price, so a
      // pickup or delivery line falls back to the %-adjusted base price.
      sized && !fullFirst -> 0.0 // sized items ignore the per-type price
      type == "pickup" -> pricePickup
      type == "delivery" -> priceDelivery
      else -> 0.0
    }
    // A per-type price of 0 or below means unset, so the %-adjusted base price applies; a set
    // price is rounded half-up to cents, e.g. 4.567 becomes 4.57.
    return if (own > 0) (Math.round(own * 100) / 100.0) else typeAdjust(price, pct)
  }

  companion object {
    /**
     * Builds an item from one menu JSON object, using the snake_case keys such as title_az,
     * sold_by_weight and price_pickup.
     */
    fun of(o: JsonObject): MenuItem {
      // Each modifier group id is read as an integer, in the same order as the JSON array.
      val modIds = o.a("modgroup_ids").map { it.int_() }
      // Per-level unit price overrides; non-positive values mean no override.
      val levelPrices = o.o("level_prices").entrySet()
        .associate { (k, v) -> k to v.dbl() }
        .filterValues { it > 0 }
      // A missing in_stock counts as in stock, and a missing goods_qty stays null rather than 0.
      // Department and barcode are trimmed, and the flags are true only when the field equals 1.
      return MenuItem(
        o.s("id"), o.s("title_az"), o.s("title_en"), o.s("title_ru"),
        o.d("price"), o.s("image"), o.s("category_id"),
        if (o.present("in_stock")) o.b("in_stock") else true,
        o.s("department").trim(), modIds, o.s("barcode").trim(),
        o.i("sold_by_weight") == 1, o.i("is_goods") == 1,
        if (o.present("goods_qty")) o.d("goods_qty") else null,
        o.s("goods_unit"),
        o.d("price_pickup"), o.d("price_delivery"),
        o.os("sizes").map { x ->
          ItemSize(
            k = x.i("k"), az = x.s("name_az"), en = x.s("name_en"), ru = x.s("name_ru"),
            price = x.d("price"), full = x.i("full") == 1, half = x.i("half") == 1,
          )
        },
        ShopMath.normUnit(o.s("measure_unit")),
        o.i("serial_req") == 1,
        levelPrices,
      )
    }
  }
}
