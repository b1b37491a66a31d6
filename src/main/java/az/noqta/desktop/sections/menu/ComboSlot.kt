package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One "choose one" slot inside a combo set. The options are a state list so
 *  option picks/extras stay mutable. */
internal class ComboSlot(az: String = "", en: String = "", ru: String = "", opts: List<ComboOpt> = listOf(ComboOpt(), ComboOpt())) {
    /**
     * By default a new slot starts with two blank options.
     */
    var az by mutableStateOf(az); var en by mutableStateOf(en); var ru by mutableStateOf(ru)
    /**
     * The list is copied from opts, so later changes to the caller's list do not reach this slot.
     */
    val options = mutableStateListOf<ComboOpt>().apply { addAll(opts) }
}
