/*
 * Holds a shop client's identity, price level and account balance, built from API JSON by `of` and
 * shown as one chip line by `chipText`. `debt` is derived from `balance` and feeds the chip.
 * `ratio` hands this client's level and percentage to ShopMath.
 */
package az.noqta.desktop.shop

import az.noqta.desktop.core.ShopMath
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.moneyAzn
import com.google.gson.JsonElement

data class ShopClient(
    val name: String,
    val company: String = "",
    val voen: String = "",
    val level: Int = 0,
    val levelName: String = "",
    val levelPct: Double = 0.0,
    val balance: Double = 0.0,
    val limit: Double = 0.0,
) {
    /**
     * Only a negative balance counts as debt: a balance of -12.5 gives a debt of 12.5, and any
     * balance of zero or more gives 0.
     */
    val debt: Double get() = if (balance < 0.0) -balance else 0.0

    /** The selling-price multiplier for this client's level. */
    fun ratio(price: Double, levelPrices: Map<String, Double>?): Double =
        ShopMath.levelRatio(price, levelPrices, level, levelPct)

    /**
     * Blank parts are dropped before joining with " · ", so an empty label or VÖEN leaves no stray
     * separator.
     */
    fun chipText(): String {
        val parts = mutableListOf(company.ifBlank { name })
        if (voen.isNotBlank()) parts += "VÖEN $voen"
        if (level > 0 || levelPct > 0.0) {
            // A blank levelName falls back to "#3" for level 3, or to an empty label for level 0
            // with a positive percentage.
            val lv = levelName.ifBlank { if (level > 0) "#${level}" else "" }
            parts += tr("desk_shop_level_note", lv, numText(levelPct))
        }
        if (debt > 0.0 || limit > 0.0) parts += tr("desk_shop_debt_note", moneyAzn(debt), moneyAzn(limit))
        return parts.filter { it.isNotBlank() }.joinToString(" · ")
    }

    companion object {
        /**
         * Whole values drop their decimals: 5.0 prints as "5", while 2.5 stays "2.5".
         */
        private fun numText(v: Double): String =
            if (v == kotlin.math.floor(v)) v.toLong().toString() else v.toString()

        /** Parse client JSON, flattening the nested `client` object; top-level name, balance and limit win. */
        fun of(r: JsonElement?): ShopClient? {
            // Null or non-object input gives null instead of a client.
            if (r == null || !r.isJsonObject) return null
            val root = r.asJsonObject
            val c = o(root, "client")
            val nm = s(root, "name").ifBlank { s(c, "name") }
            // Balance and limit fall back to the nested object only when root.present fails,
            // whereas name falls back when it is blank.
            return ShopClient(
                name = nm,
                company = s(c, "company"),
                voen = s(c, "voen"),
                level = i(c, "level"),
                levelName = s(c, "level_name"),
                levelPct = d(c, "level_pct"),
                balance = if (root.present("balance")) d(root, "balance") else d(c, "balance"),
                limit = if (root.present("limit")) d(root, "limit") else d(c, "limit"),
            )
        }
    }
}
