package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.wt

/** Country → default currency and the sales VAT presets offered for it,
 *  plus the known currency symbols. */
object SetRegion {
    data class Country(val code: String, val currency: String, val sales: List<String>)

    val countries = listOf(
        Country("AZ", "AZN", listOf("vat18", "vat0", "vatfree", "simplified2", "simplified8", "trade18")),
        Country("GE", "GEL", listOf("vat18", "vat0", "vatfree")),
        Country("TR", "TRY", listOf("vat10", "vat20", "vat1", "vat0")),
        Country("KZ", "KZT", listOf("vat12", "vat0", "vatfree")),
        Country("UZ", "UZS", listOf("vat12", "vat0", "vatfree")),
        Country("RU", "RUB", listOf("vat20", "vat10", "vat0", "vatfree")),
        Country("AE", "AED", listOf("vat5", "vat0", "vatfree")),
        Country("OTHER", "USD", listOf("vat20", "vat18", "vat10", "vat5", "vat0", "vatfree")),
    )

    /** Translated label for a VAT code; without a translation falls back to
     *  "<VAT> N%" using the configured rate, or the number after a "vat" prefix. */
    fun vatLabel(code: String): String {
        val key = "ot_vat_$code"
        val loc = wt(key)
        /**
         * wt hands back the key itself when no translation exists.
         */
        if (loc != key) return loc
        var rate = SetInfo.rate(code)
        /**
         * With no configured rate, "vat18" falls back to 18. "vatfree" is not a number, so it
         * stays 0.
         */
        if (rate == 0.0 && code.startsWith("vat")) rate = code.drop(3).toDoubleOrNull() ?: 0.0
        /**
         * toInt truncates, so a 7.5 rate shows as 7%.
         */
        return "${wt("acc_c_vat")} ${rate.toInt()}%"
    }

    /**
     * AED has no separate symbol here, so its code doubles as the symbol.
     */
    val currencies = listOf("AZN" to "₼", "USD" to "$", "EUR" to "€", "GEL" to "₾",
        "TRY" to "₺", "KZT" to "₸", "UZS" to "soʻm", "RUB" to "₽", "AED" to "AED")
}
