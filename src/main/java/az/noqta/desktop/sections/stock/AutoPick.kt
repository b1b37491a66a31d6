/*
 * Wraps one JSON line under a group number, holding its on switch and quantity text as Compose
 * state that triggers recomposition.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject

internal class AutoPick(
        val group: Int,
        val line: JsonObject,
        qty: String,
) {
    /**
     * Starts enabled.
     */
    var on: Boolean by mutableStateOf(true)
    /**
     * Seeded from the constructor argument; edits change only this state, not line.
     */
    var qty: String by mutableStateOf(qty)
}
