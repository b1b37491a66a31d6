/*
 * Holds a shared info JSON object, loaded once through DesktopInfo into Compose state. From its
 * region object it derives a currency symbol, buy-VAT codes and rates, and uses built-in defaults
 * while no region is available.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.DesktopInfo
import az.noqta.desktop.core.a
import az.noqta.desktop.core.d
import az.noqta.desktop.core.o
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str

import com.google.gson.JsonObject

/** Shared dynamic context for stock tools (currency symbol, buy-VAT options). */
object StockInfo {
    /**
     * Compose state, so readers recompose after load stores a result.
     */
    var info: JsonObject? by mutableStateOf(null)
        private set
    private var loading = false

    /**
     * A null result leaves info null, so a later call retries.
     */
    suspend fun load() { if (info == null && !loading) { loading = true; DesktopInfo.load()?.let { info = it }; loading = false } }

    private val region get() = info?.let { it.o("region") }

    val symbol: String get() = region?.s("symbol")?.takeIf { it.isNotBlank() && it.length <= 6 } ?: "₼"
    val buyVats: List<String> get() = region?.a("buy_vats")?.map { it.str() }?.takeIf { it.isNotEmpty() } ?: listOf("vat18", "vat0", "none")
    fun rate(code: String): Double {
        region?.let { return it.o("rates").d(code) }
        // Fallback without a region: vat18 and trade18 give 18.0, while vat0 and none give 0.0.
        return if (code == "trade18") 18.0 else if (code.startsWith("vat")) code.drop(3).toDoubleOrNull() ?: 0.0 else 0.0
    }
}
