/*
 * One editable line whose id and text quantity are observable Compose state, with the quantity
 * starting empty.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class ProdLine(semiId: Int) {
    var semiId by mutableStateOf(semiId)
    var qty by mutableStateOf("")
}
