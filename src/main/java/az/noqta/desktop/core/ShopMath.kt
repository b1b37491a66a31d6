package az.noqta.desktop.core

import java.util.Locale

/** Pure shop quantity-sale math: units, fiscal codes and line totals. */
object ShopMath {

    const val SHOP = "shop"
    const val QTY_MAX_RESTAURANT = 50
    const val QTY_MAX_SHOP = 9999
    /** 50 kg ceiling for weight units, in grams. */
    const val MAX_GRAMS = 50_000
    /** 1000 of length/area/volume, in milli-units. */
    const val MAX_MILLI = 1_000_000

    /**
     * Keys double as the accepted unit set; normUnit maps anything else to kg.
     */
    private val LABEL = mapOf("kg" to "kg", "l" to "l", "m" to "m", "m2" to "m\u00B2", "m3" to "m\u00B3")
    /** Fiscal unit code per unit. */
    private val FISCAL = mapOf("kg" to 1, "l" to 2, "m" to 3, "m2" to 4, "m3" to 5)

    const val KIND_BUILDING = "building"
    const val KIND_CLOTHING = "clothing"

    /** Case- and whitespace-insensitive. A null, empty or other value is a
     *  restaurant. */
    fun isShop(businessType: String?): Boolean = businessType?.trim()?.lowercase() == SHOP

    /** Unknown / empty defaults to building. Meaningful only for shops: a
     *  restaurant or a null type yields "". */
    fun shopKind(businessType: String?, kind: String?): String {
        if (!isShop(businessType)) return ""
        return if (kind?.trim()?.lowercase() == KIND_CLOTHING) KIND_CLOTHING else KIND_BUILDING
    }

    fun isClothing(businessType: String?, kind: String?): Boolean =
        shopKind(businessType, kind) == KIND_CLOTHING

    fun qtyMax(shop: Boolean): Int = if (shop) QTY_MAX_SHOP else QTY_MAX_RESTAURANT

    fun normUnit(unit: String?): String = unit?.trim()?.lowercase()?.takeIf { it in LABEL } ?: "kg"

    /**
     * Only kg counts as a non-measure unit; its amounts are grams shown as "q".
     */
    fun isMeasure(unit: String?): Boolean = normUnit(unit) != "kg"

    fun label(unit: String?): String = LABEL.getValue(normUnit(unit))

    /** Largest storable amount in the unit's own ruler. */
    fun maxMilli(unit: String?): Int = if (isMeasure(unit)) MAX_MILLI else MAX_GRAMS

    fun fiscalCode(unit: String?): Int = FISCAL.getValue(normUnit(unit))

    /** Up to 3 decimals, trailing zeros trimmed: "0.5", "2", "0.125". */
    fun amountText(milli: Int): String {
        // Locale.US keeps "." as the separator: 125 -> "0.125", 2000 -> "2.000" -> "2".
        val fixed = String.format(Locale.US, "%.3f", milli / 1000.0)
        // Trims zeros before the dot, so a whole amount keeps its digits: "10.000" -> "10".
        return fixed.trimEnd('0').trimEnd('.')
    }

    /** Compact amount display: "0.5 kg" or "3 q". */
    fun amountSuffix(milli: Int, unit: String?): String =
        if (isMeasure(unit)) "${amountText(milli)} ${label(unit)}" else "$milli q"

    /** Title with the amount appended: "Sugar (0.5 kg)". */
    fun lineTitle(title: String, milli: Int, unit: String?): String =
        "$title (${amountSuffix(milli, unit)})"

    /** Price rounded to whole qepik first, then multiplied by the amount in
     *  milli-units and rounded half-up to whole qepik. */
    fun linePriceQep(perUnit: Double, milli: Int): Long =
        roundHalfUp(qep(perUnit) * milli / 1000.0)

    /** Whole qepik of a price, rounded half-up on its decimal value (1.005 -> 101, not 100). */
    private fun qep(price: Double): Long =
        java.math.BigDecimal.valueOf(price).movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).toLong()

    /**
     * Rounding to qepik first: 1.005 per unit at 3000 milli -> 101 qep * 3 = 303 qep = 3.03.
     */
    fun linePrice(perUnit: Double, milli: Int): Double = linePriceQep(perUnit, milli) / 100.0

    /** A valid sale needs an amount inside the unit's ruler and a positive total. */
    fun validAmount(perUnit: Double, milli: Int, unit: String?): Boolean =
        milli in 1..maxMilli(unit) && linePriceQep(perUnit, milli) > 0

    /** Parse input to milli-units. Measured units accept "." or ",", rounded
     *  to 3 decimals (16.555 -> 16555). Otherwise digits only, capped to 6. */
    fun parseAmount(text: String, unit: String?): Int {
        // A comma is accepted as the decimal separator in both branches.
        val t = text.trim().replace(',', '.')
        if (t.isEmpty()) return 0
        return if (isMeasure(unit)) {
            val v = t.toDoubleOrNull() ?: return 0
            // Zero, negative, NaN or over a million all map to 0, which validAmount rejects.
            if (v <= 0 || v.isNaN() || v > 1_000_000) 0 else roundHalfUp(v * 1000).toInt()
        } else t.filter { it.isDigit() }.take(6).toIntOrNull() ?: 0
    }

    /** Live input filter: measured unit keeps one separator and at most 3 decimals
        (7 digits before the separator); otherwise integer digits only (5). */
    fun filterAmountInput(text: String, unit: String?): String {
        // Non-measure input keeps only digits, at most 5, though parseAmount accepts 6.
        if (!isMeasure(unit)) return text.filter { it.isDigit() }.take(5)
        val sb = StringBuilder()
        var sep = false
        var decimals = 0
        for (ch in text) when {
            ch.isDigit() -> when {
                // Digits past the 7th before the separator are dropped, not truncating later ones.
                !sep -> if (sb.length < 7) sb.append(ch)
                decimals < 3 -> { sb.append(ch); decimals++ }
            }
            (ch == '.' || ch == ',') && !sep -> {
                sep = true
                // A leading separator becomes "0." so the text still parses as a number.
                if (sb.isEmpty()) sb.append('0')
                sb.append(ch)
            }
        }
        return sb.toString()
    }

    // ---- price levels ----------------------------------------------------

    /** The ratio a sale applies to the list price. Level `0` is the identity.
        A positive per-level absolute price wins over the percent. */
    fun levelRatio(price: Double, levelPrices: Map<String, Double>?, level: Int, levelPct: Double): Double {
        if (level <= 0) return 1.0
        val own = levelPrices?.get(level.toString())
        // The absolute price is turned into a ratio; a zero list price falls through to the
        // percent.
        if (own != null && own > 0.0 && price > 0.0) return own / price
        // Percent is clamped, so 30 gives 0.7 and 150 gives 0.0.
        return (100 - levelPct.coerceIn(0.0, 100.0)) / 100
    }

    /** Per-unit level price, rounded to qepik. The identity ratio returns the
        list price untouched. */
    fun levelPrice(price: Double, ratio: Double): Double =
        if (ratio == 1.0) price else roundHalfUp(price * ratio * 100) / 100.0

    /** What a levelled sale of [milli] actually charges. */
    fun levelLinePrice(perUnit: Double, ratio: Double, milli: Int): Double =
        linePrice(levelPrice(perUnit, ratio), milli)

    /** Math.round rounds half up. */
    private fun roundHalfUp(value: Double): Long = Math.round(value)
}
