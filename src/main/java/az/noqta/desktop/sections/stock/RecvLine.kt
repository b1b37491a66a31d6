/*
 * Holds one line with Compose-observable fields for the values a user edits while receiving it.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.time.LocalDate

// Editable receive state for one purchase-order line.
internal class RecvLine(
    val line: SPOLine,
    qty: String,
    cost: String,
    vat: String,
    expires: LocalDate?,
) {
    /**
     * The constructor arguments only seed these states. Edits replace them, while line stays
     * fixed.
     */
    var qty by mutableStateOf(qty)
    var unitKey by mutableStateOf("")  // starts empty
    var cost by mutableStateOf(cost)
    var vat by mutableStateOf(vat)
    var expires by mutableStateOf(expires)
}
