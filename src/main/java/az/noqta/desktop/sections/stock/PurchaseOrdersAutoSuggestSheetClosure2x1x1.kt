/*
 * Wraps the sheet's create step as a no-argument function so a handler can run it later.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Bound reference to the auto-suggest sheet's create step, run with the captured state. */
internal class PurchaseOrdersAutoSuggestSheetClosure2x1x1(
    private val groups: List<JsonObject>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val picks: SnapshotStateList<AutoPick>,
    private val error: MutableState<String?>,
    private val branchId: Int,
    private val onDone: (String) -> Unit,
) : () -> Unit {
    /**
     * Each call reuses the same held references, so the state holders stay shared with whoever
     * built this object.
     */
    override fun invoke() {
        // Arguments pass by position, so their order must match the create function's parameters.
        `AutoSuggestSheet$create`(groups, scope, busy, picks, error, branchId, onDone)
    }
}
