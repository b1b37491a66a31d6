package az.noqta.desktop.sections.pos

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Banket kombo-konstruktor qaydaları. Yan-təsirsiz.
 */
@StabilityInferred(parameters = 1)
object BanquetCombo {

    /**
     * Limits for quantity, item count and price.
     */
    const val MAX_QTY = 99
    const val MAX_ITEMS = 60
    const val MAX_PRICE = 99_999.0

    /** Hər seçim üçün mətn: `2× Xarçu`, say 1 olanda yalnız ad. */
    fun parts(items: List<Pair<Int, Int>>, nameOf: (Int) -> String): List<String> =
        items.map { (id, n) -> (if (n > 1) "$n× " else "") + nameOf(id) }

    /**
     * Joins the combo name and the selection texts, for example "Set: 2× A, B".
     */
    fun title(combo: String, items: List<Pair<Int, Int>>, nameOf: (Int) -> String): String =
        combo + ": " + parts(items, nameOf).joinToString(", ")

    /** Menyu qiymətləri cəmi, 2 onluğa yuvarlaq. */
    fun menuSum(items: List<Pair<Int, Int>>, priceOf: (Int) -> Double): Double =
        Math.round(items.sumOf { (id, n) -> priceOf(id) * n } * 100) / 100.0

    /** Sifariş xətti: kombo, seçimlər, qiymət və say. */
    fun line(comboId: Int, items: List<Pair<Int, Int>>, price: Double, qty: Int): Map<String, Any> =
        mapOf(
            "combo_id" to comboId,
            "banquet" to 1,
            "items" to items.map { (id, n) -> mapOf("id" to id, "qty" to n) },
            "price" to price,
            "qty" to qty,
        )

    /** Ancaq yeməyi olan kateqoriyalar. */
    fun cats(all: List<BqCat>, dishes: List<BqDish>): List<BqCat> =
        all.filter { c -> dishes.any { it.categoryId == c.id } }

    /** Xəta varsa i18n açarı, yoxdursa `null`. */
    fun check(items: List<Pair<Int, Int>>, price: Double?): String? = when {
        // An empty selection is reported before the price, so a banquet with no items shows only
        // the items message.
        items.isEmpty() -> "banquet_need_items"
        // A null, zero, negative or above-limit price all share one message; exactly MAX_PRICE is
        // accepted.
        price == null || price <= 0.0 || price > MAX_PRICE -> "banquet_need_price"
        else -> null
    }
}
