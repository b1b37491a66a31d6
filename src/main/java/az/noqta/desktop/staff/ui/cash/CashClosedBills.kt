/*
 * Lists a branch's closed shift bills through ShiftClosedList. The loader turns the repository's
 * result into a pair: either the parsed bills with no message, or no bills with the error message.
 * Reprinting a bill's receipt runs in this composable's scope, and any message the print returns
 * is shown as a toast.
 */
package az.noqta.desktop.staff.ui.cash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import az.noqta.desktop.sections.pos.PosPrint
import az.noqta.desktop.sections.pos.ShiftClosed
import az.noqta.desktop.sections.pos.ShiftClosedList
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.launch

/** The shift's closed bills, as the back office's orders screen lists them; a paid one's receipt is printed again. */
@Composable
internal fun CashClosedBills(branchId: Int, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val repo = StaffNet.repository
    ShiftClosedList({
        when (val r = repo.orderShiftClosed(branchId.toString())) {
            is ApiResult.Success -> ShiftClosed.of(r.data) to null
            is ApiResult.Error -> null to r.message
        }
    }, canReceipt = true, onReceipt = { b ->
        scope.launch { PosPrint.receipt(b.id, "receipt").message?.let { Toast.show(it) } }
    }, modifier = modifier, compact = true)
}
