package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One option inside a slot: a menu item + optional price extra. */
internal class ComboOpt(itemId: Int = 0, extra: String = "") {
    /**
     * extra stays raw text so the field can hold partial input while typing.
     */
    var itemId by mutableStateOf(itemId); var extra by mutableStateOf(extra)
}
