package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// One editable tier row: name, from and pct, each held as observable state.
class LevelRow(name: String = "", from: String = "", pct: String = "") {
    /**
     * Backed by Compose state, so editing any field recomposes readers; all three stay strings
     * while the row is being edited.
     */
    var name by mutableStateOf(name)
    var from by mutableStateOf(from)
    var pct by mutableStateOf(pct)
}
