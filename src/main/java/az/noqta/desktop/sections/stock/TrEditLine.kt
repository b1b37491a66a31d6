package az.noqta.desktop.sections.stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Editable line with observable ingredient id and quantity text. */
internal class TrEditLine(id: Int, qty: String) {
    /**
     * Both fields are observable state, so edits recompose whatever reads them.
     */
    var ingredientId by mutableStateOf(id)
    var qty by mutableStateOf(qty)
}
