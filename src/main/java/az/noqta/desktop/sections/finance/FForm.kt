/*
 * Holds the editable fields of a connection-settings form as Compose state, so the UI recomposes
 * when any of them changes. fill loads the fields from a JSON object, applies defaults, and then
 * calls secrets. secrets sets the has flags and always blanks the password, key and merchant id
 * inputs.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import az.noqta.desktop.core.b
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import com.google.gson.JsonObject

internal class FForm {
    /**
     * provider starts as "smartone", and fill falls back to the same value when sn returns null.
     */
    var provider by mutableStateOf("smartone"); var host by mutableStateOf(""); var port by mutableStateOf("")
    var path by mutableStateOf(""); var username by mutableStateOf("")
    var password by mutableStateOf(""); var merchantId by mutableStateOf(""); var key by mutableStateOf("")
    var cashier by mutableStateOf(""); var department by mutableStateOf(""); var test by mutableStateOf(false)
    var enabled by mutableStateOf(true); var mode by mutableStateOf("all")
    /**
     * These flags are read only from the JSON has_* fields, while the matching secret text fields
     * stay blank after loading.
     */
    var hasMerchant by mutableStateOf(false); var hasPassword by mutableStateOf(false); var hasKey by mutableStateOf(false)
    fun fill(c: JsonObject) {
        provider = sn(c, "provider") ?: "smartone"; host = s(c, "host")
        // a stored port of "0" is shown as an empty field
        port = s(c, "port").let { if (it == "0") null else it } ?: ""; path = s(c, "path"); username = s(c, "username")
        cashier = s(c, "cashier"); department = s(c, "department_name"); test = b(c, "test")
        // Only when present(c, "enabled") holds is b read; otherwise enabled defaults to true.
        enabled = if (present(c, "enabled")) b(c, "enabled") else true
        // Any fiscal_mode other than "selective", such as "" or "none", becomes "all".
        mode = if (s(c, "fiscal_mode") == "selective") "selective" else "all"; secrets(c)
    }
    /**
     * Each call discards any typed password, key or merchant id. It can be called without fill to
     * refresh only the flags.
     */
    fun secrets(c: JsonObject) { hasMerchant = b(c, "has_merchant_id"); hasPassword = b(c, "has_password"); hasKey = b(c, "has_key"); password = ""; key = ""; merchantId = "" }
}
