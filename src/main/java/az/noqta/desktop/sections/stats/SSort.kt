/*
 * Holds sort column and direction as Compose state, so changes recompose readers.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SSort(col: Int? = null, asc: Boolean = true) {
    var col by mutableStateOf(col)
    var asc by mutableStateOf(asc)
}
