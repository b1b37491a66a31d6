/*
 * Callback that asks setQty to store one less than the captured count under the dish's id, sharing
 * the quantity map and error state.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Lowers the quantity of [dish] by one.
 */
internal class BanquetComboBanquetComboDialogClosure2x3x1x1x2x1x3x1(
    private val dish: BqDish,
    private val count: Int,
    private val quantities: SnapshotStateMap<Int, Int>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // No lower bound is checked here, so a captured count of 0 passes -1 to setQty; any
        // clamping or error is left to setQty.
        setQty(quantities, errorState, dish.id, count - 1)
    }
}
