package az.noqta.desktop.sections.stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Sifariş sətri — redaktə olunan state.
 */
internal class PoEditLine(ingredientId: Int, qty: String, cost: String) {
    var ingredientId by mutableStateOf(ingredientId)
    var qty by mutableStateOf(qty)

    /** Miqdarın ölçü vahidi; başlanğıcda boşdur. */
    var unitKey by mutableStateOf("")
    /**
     * Cost is held as text, like qty.
     */
    var cost by mutableStateOf(cost)
    /**
     * Plain field, not Compose state: changing it alone triggers no recomposition.
     */
    var autoCost: String? = null
}
