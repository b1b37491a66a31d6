package az.noqta.desktop.staff.ui.cash

import androidx.compose.runtime.Composable
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.ui.kit.CashShiftOpenDialog

/** Opens the branch's cash shift when a payment needs one; [onOpened] then replays the payment. */
@Composable
fun OpenShiftDialog(branchId: Int, onOpened: () -> Unit, onDismiss: () -> Unit) = CashShiftOpenDialog(
    open = { float -> (StaffNet.repository.cashShiftOpen(branchId, float) as? ApiResult.Error)?.message },
    onOpened = onOpened,
    onDismiss = onDismiss,
)
