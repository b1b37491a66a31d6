/*
 * Holds an editable name and quantity text as Compose state, under a k that edits never change.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class PackDraft(val k: Int = 0, name: String = "", qty: String = "") {
    var name by mutableStateOf(name)
    var qty by mutableStateOf(qty)
}
