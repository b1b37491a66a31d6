package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.DesktopInfo
import az.noqta.desktop.core.a
import az.noqta.desktop.core.d
import az.noqta.desktop.core.o
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.core.wt

import com.google.gson.JsonObject

/**
 * Shared, loadable book constants — currency symbol, VAT rates and the
 * sales-eligible VAT codes. Values keep their fallbacks until [load] succeeds.
 */
object MInfo {
    var symbol: String by mutableStateOf("\u20bc")          // manat (fallback)
        private set

    var salesVats: List<String> by mutableStateOf(listOf("vat18", "vat0", "vatfree", "simplified2", "simplified8", "trade18"))
        private set

    private var rates: JsonObject = JsonObject()
    private var loaded = false

    suspend fun load() {
        // Loads once per run; a failed DesktopInfo.load() leaves loaded false, so a later call
        // retries.
        if (loaded) return
        val info = DesktopInfo.load() ?: return
        val region = o(info, "region")
        // Blank or absent server values keep the fallback symbol and VAT list instead of clearing
        // them.
        val sym = s(region, "symbol"); if (sym.isNotBlank()) symbol = sym
        val vats = a(region, "sales_vats").mapNotNull { str(it).takeIf(String::isNotBlank) }
        if (vats.isNotEmpty()) salesVats = vats
        rates = o(region, "rates")
        loaded = true
    }

    /** The configured rate for a VAT code, else the number in the code (vat18 → 18), else 0. */
    fun rate(code: String): Double = when {
        // A configured rate wins even over the digits in the code, so "vat18" could map to a
        // different number.
        rates.has(code) -> d(rates, code)
        else -> code.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
    }

    /** Label for a VAT code: its `ot_vat_*` translation if there is one, else the VAT caption with the rate. */
    fun vatLabel(code: String, empty: String = "vat_from_category"): String {
        if (code.isEmpty()) return wt(empty)
        val named = wt("ot_vat_$code")
        // wt returns the key itself when no translation exists, which is how a missing named label
        // is detected.
        if (named != "ot_vat_$code") return named
        return "${wt("acc_c_vat")} ${mq(rate(code))}%"
    }

    /** Options for a VAT select: empty ("from category") + sales codes
     * (+ the current value if it isn't one of them). */
    fun vatOptions(current: String, empty: String = "vat_from_category"): List<Pair<String, String>> =
        buildList {
            add("")
            addAll(salesVats)
            // Keeps an unlisted stored code selectable, e.g. "vat5" shows as the VAT caption with
            // 5%.
            if (current.isNotEmpty() && current !in salesVats) add(current)
        }.map { it to vatLabel(it, empty) }
}
