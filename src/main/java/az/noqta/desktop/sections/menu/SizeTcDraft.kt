/*
 * Holds one techcard row as Compose state; SizeDraft.payload keeps it only with a positive ingId
 * and positive quantity.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SizeTcDraft(ingId: Int = 0, qty: String = "") {
    var ingId by mutableStateOf(ingId)
    var qty by mutableStateOf(qty)
}
