package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.ui.order.PayQrDialog
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.launch

/**
 * Online payment of the order: the staff app's QR dialog (its pay link, asked every few seconds
 * whether paid), which calls through the same signed-in session. [onDone] once paid.
 */
@Composable
internal fun PayQrSheet(orderId: String, onDone: () -> Unit, onBack: () -> Unit) = PayQrDialog(orderId, onDismiss = onBack, onPaid = onDone)

/**
 * The order's discount of a kind (percent or money) and value, with its reason; one over the
 * cashier's limit asks for a manager's PIN. [onChanged] gets the order as it is now.
 */
@Composable
internal fun DiscountSheet(order: Order, onChanged: (Order) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val kind = remember { mutableStateOf("pct") }
    val value = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val approval = remember { mutableStateOf<Approval?>(null) }
    val v = value.value.toDoubleOrNull()
    fun apply(pin: String?) {
        busy.value = true; error.value = null
        scope.launch {
            val r = Api.post("panel/order-discount", mapOf(
                "id" to order.id, "scope" to "order", "kind" to kind.value, "value" to fmt2(v ?: 0.0),
                "reason" to reason.value.trim(), "approve_pin" to pin,
            ))
            busy.value = false
            when (r) {
                is ApiResult.Ok -> { onChanged(Order.of(obj(r.result))); onClose() }
                // As on the new order: a manager's PIN sends it again; a wrong one says so.
                is ApiResult.Err -> if (r.code == "need_approval" || r.code == "bad_pin") {
                    if (r.code == "bad_pin") Toast.show(r.message)
                    approval.value = Approval(r.message) { p -> approval.value = null; apply(p) }
                } else error.value = r.message
            }
        }
    }
    DSheet(title = "${wt("disc_title_order")} · #${order.id}", onClose = onClose, width = 460.dp, primaryLabel = wt("new_order_discount"),
        primaryEnabled = v != null && v >= 0.0 && !busy.value, primaryBusy = busy.value, onPrimary = { apply(null) }) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            PosChoice("%", kind.value == "pct") { kind.value = "pct" }
            PosChoice("₼", kind.value == "amount") { kind.value = "amount" }
        }
        DField(tr("disc_custom"), value.value, { value.value = decimalFilter(it) }, numeric = true)
        DField(wt("new_order_disc_reason"), reason.value, { reason.value = it.take(140) })
        PosError(error.value)
    }
    approval.value?.let { a -> ApprovalPinDialog(a) { approval.value = null } }
}
