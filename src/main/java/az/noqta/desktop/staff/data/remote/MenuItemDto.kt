package az.noqta.desktop.staff.data.remote

import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.ShopMath
import com.google.gson.JsonElement

/** Menyu elementi (server DTO). */
data class MenuItemDto(
    val id: String,
    val title_az: String? = null,
    val title_en: String? = null,
    val title_ru: String? = null,
    val composition_az: String? = null,
    val composition_en: String? = null,
    val composition_ru: String? = null,
    val weight: String? = null,
    val price: String? = null,
    val image: String? = null,
    val category_id: String? = null,
    val in_stock: Int = 1,
    val cost: Double? = null,
    val margin: Double? = null,
    val cost_price: Double? = null,
    val department: String? = null,
    val is_complimentary: Int = 1,
    val is_kitchen: Int = 0,
    val modgroup_ids: List<Int>? = null,
    val barcode: String? = null,
    val sold_by_weight: Int = 0,
    val is_goods: Int = 0,
    val goods_qty: Double? = null,
    val goods_unit: String? = null,
    val price_pickup: Double? = null,
    val price_delivery: Double? = null,
    /** Sized məhsul: ölçü variantları (yalnız sold_by_weight=0 olanda). */
    val sizes: List<ItemSizeDto>? = null,
    val manual_in_stock: Int? = null,
    val auto_stop: String? = null,
    val margin_pct: Double? = null,
    val margin_min: Double? = null,
    val low_margin: Boolean = false,
    val measure_unit: String? = null,
    val serial_req: Int = 0,                       // seriya nömrəsi məcburi (1)
    val warranty_m: Int = 0,                       // zəmanət (ay)
    /** Level qiymətlər JSON obyekti. */
    val level_prices: com.google.gson.JsonElement? = null
) {
    /** Level qiymətlər map-i; yalnız müsbət dəyərlər qalır. */
    val levelPrices: Map<String, Double>
        get() {
            // Returns an empty map when level_prices is missing or is not a JSON object.
            val obj = level_prices?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyMap()
            // Values may use a decimal comma ("2,5" gives 2.5). An entry that cannot be read as a
            // number becomes 0.0 and is then dropped together with zero and negative prices.
            return obj.entrySet().associate { (k, v) ->
                k to (runCatching { v.asString.replace(',', '.').toDouble() }.getOrDefault(0.0))
            }.filterValues { it > 0 }
        }

    /**
     * When manual_in_stock is null, in_stock decides, and any non-zero value counts as in stock.
     */
    val manualInStock: Boolean get() = (manual_in_stock ?: in_stock) != 0

    /** Ölçü variantları olan məhsul (çəki ilə satılmayan). */
    val sized: Boolean get() = !byWeight && !sizes.isNullOrEmpty()

    /** sizes[0].full=1 olduqda. */
    val fullFirst: Boolean get() = sized && sizes!![0].full == 1

    /** Normallaşdırılmış ölçü vahidi. */
    val measureUnit: String get() = az.noqta.desktop.core.ShopMath.normUnit(measure_unit)

    /** Seriya nömrəsi məcburi mal. */
    val serialRequired: Boolean get() = serial_req == 1

    /** Çəki ilə satılan məhsul. */
    val byWeight: Boolean get() = sold_by_weight == 1

    /** Stokda var? */
    val inStock: Boolean get() = in_stock != 0

    /** İnterfeys dilinə görə başlıq. */
    fun displayTitle(): String = pickName(I18n.lang, title_az, title_en, title_ru)

    /** İlk dolu başlıq: az → en → ru, yoxdursa boş sətir. */
    fun azTitle(): String =
        listOfNotNull(title_az, title_en, title_ru).firstOrNull { it.isNotBlank() }.orEmpty()


    /**
     * A null, empty or non-numeric price (including one with a decimal comma) yields 0.0.
     */
    fun priceValue(): Double = price?.toDoubleOrNull() ?: 0.0

    /**
     * Qiymət:
     *  • sized + !fullFirst → öz qiymət 0.0
     *  • own = tipə görə pickup/delivery qiyməti
     *  • own>0 → 2 rəqəmə yuvarlaq own; yoxsa priceValue + pct faiz, 2 rəqəmə yuvarlaq
     */
    fun typedPrice(type: String, pct: Double): Double {
        // A sized item whose first size is not marked full has no own pickup or delivery price, so
        // it always falls back to the base price. Any type other than "pickup" or "delivery" does
        // the same.
        val own = if (sized && !fullFirst) 0.0
            else (when (type) { "pickup" -> price_pickup; "delivery" -> price_delivery; else -> null }) ?: 0.0
        // A positive own price ignores pct and is only rounded to two decimals, for example 4.256
        // becomes 4.26.
        if (own > 0) return Math.round(own * 100) / 100.0
        val base = priceValue()
        // With a non-zero pct the base is scaled by (100 + pct) and rounded to cents: base 10.0
        // and pct 15 give round(1150) / 100 = 11.5. A zero pct returns the base unrounded.
        return if (pct == 0.0) base else Math.round(base * (100 + pct)) / 100.0
    }
}
