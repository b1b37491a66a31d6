/*
 * Holds the observable Compose state for editing one line [l], so changing any field recomposes
 * whatever reads it.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Qaimə sətri [l] üçün sətir başına redaktə olunan state.
 * [unknown]: inqrediyent hələ seçilməyib (ingredientId <= 0).
 */
internal class IpRow(
    val l: IpLine,
    ingredientId: Int,
    factor: String,
    qty: String,
    price: String,
    remember: Boolean,
    via: String,
    vat: String,
) {
    /**
     * Seeded from the line itself; the other fields take constructor arguments, and edits here
     * leave l untouched.
     */
    var name by mutableStateOf(l.name)
    var vat by mutableStateOf(vat)
    var ingredientId by mutableStateOf(ingredientId)
    var factor by mutableStateOf(factor)
    var qty by mutableStateOf(qty)
    var price by mutableStateOf(price)
    var remember by mutableStateOf(remember)
    var via by mutableStateOf(via)
    /**
     * Recomputed from the current ingredientId on each read: 0 or -1 gives true, 5 gives false.
     */
    val unknown get() = ingredientId <= 0
}
