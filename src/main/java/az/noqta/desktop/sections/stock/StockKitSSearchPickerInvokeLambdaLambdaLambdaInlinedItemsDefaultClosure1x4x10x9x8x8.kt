/*
 * The lazy list calls this for each row index; the label is the pair's second value, and the row
 * is marked when the first value matches selected.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Renders one picker row; choosing it reports the id, closes the picker and clears the search text.
class StockKitSSearchPickerInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure1x4x10x9x8x8(
    private val items: List<Any?>,
    private val selected: Int,
    private val onSelect: (Int) -> Unit,
    private val openState: MutableState<Boolean>,
    private val searchState: MutableState<String>,
) : ComposableBridge2(), @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // At runtime the cast checks only that the item is a Pair, so items must hold id-label
        // pairs.
        @Suppress("UNCHECKED_CAST")
        val o = items[index] as Pair<Int, String>
        // The handler is kept across recompositions and rebuilt only when onSelect or this item
        // changes.
        PickRow(o.second, o.first == selected, remember(onSelect, o) {
            { onSelect(o.first); openState.value = false; searchState.value = "" }
        })
    }
}
