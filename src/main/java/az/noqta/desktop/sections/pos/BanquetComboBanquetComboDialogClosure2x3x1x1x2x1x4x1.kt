/*
 * Callback that asks setQty to store one more than the captured count under the dish's id, sharing
 * the quantity map and error state.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Raises the quantity of [dish] by one.
 */
internal class BanquetComboBanquetComboDialogClosure2x3x1x1x2x1x4x1(
    private val dish: BqDish,
    private val count: Int,
    private val quantities: SnapshotStateMap<Int, Int>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The value is fixed when the instance is built, because count is read once; a count of 4
        // always requests 5, whatever the map holds now.
        setQty(quantities, errorState, dish.id, count + 1)
    }
}
