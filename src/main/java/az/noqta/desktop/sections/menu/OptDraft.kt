/*
 * Holds one editable option (three-language names, price text, ingredient id and quantity text) as
 * Compose state, so each edit recomposes its readers, while k stays fixed.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class OptDraft(
    val k: Int = 0, az: String = "", en: String = "", ru: String = "",
    price: String = "", ingId: Int = 0, qty: String = ""
) {
    var az by mutableStateOf(az)
    var en by mutableStateOf(en)
    var ru by mutableStateOf(ru)
    var price by mutableStateOf(price)
    var ingId by mutableStateOf(ingId)
    var qty by mutableStateOf(qty)
}
