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
internal class BanquetComboBanquetComboDialogClosure2x3x1x1x2x1x1x1(
    private val dish: BqDish,
    private val count: Int,
    private val quantities: SnapshotStateMap<Int, Int>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The target comes from the captured count, not the map, so calling one instance twice
        // requests the same value, e.g. count 2 gives 3 both times.
        setQty(quantities, errorState, dish.id, count + 1)
    }
}
