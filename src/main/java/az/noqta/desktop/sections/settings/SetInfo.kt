package az.noqta.desktop.sections.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.DesktopInfo
import az.noqta.desktop.core.jsonArray
import az.noqta.desktop.core.jsonDouble
import az.noqta.desktop.core.jsonObject
import az.noqta.desktop.core.jsonString
import az.noqta.desktop.core.asString

import com.google.gson.JsonObject

/**
 * Cached business info, loaded through [DesktopInfo] and kept until a forced reload.
 */
object SetInfo {

    /**
     * Held in Compose state so that composables reading info recompose when a load replaces it.
     */
    private var cachedInfo by mutableStateOf<JsonObject?>(null)

    val info: JsonObject? get() = cachedInfo

    suspend fun load(force: Boolean = false): JsonObject? {
        // Returns the cached object without calling DesktopInfo unless force is set or nothing has
        // loaded yet.
        if (!force && info != null) return info
        // A null result leaves the previous cache in place. A failed reload therefore still
        // returns the last good info, or null if none ever loaded.
        DesktopInfo.load(force)?.let { cachedInfo = it }
        return info
    }

    /** The info's `region` block, or an empty object. */
    val region: JsonObject
        get() = info?.jsonObject("region") ?: JsonObject()

    /** Region's allowed sales-vat targets, with a fallback list. */
    val salesVats: List<String>
        get() = region.jsonArray("sales_vats").map { it.asString() }
            .ifEmpty { listOf("vat18", "vat0", "vatfree", "simplified2", "simplified8", "trade18") }

    /** Per-region rate for a vat code, e.g. `rate("vat18")`. */
    fun rate(code: String): Double = region.jsonObject("rates").jsonDouble(code)

    /** Region symbol, falling back to ₼. */
    val symbol: String
        get() = region.jsonString("symbol").ifBlank { "₼" }
}
