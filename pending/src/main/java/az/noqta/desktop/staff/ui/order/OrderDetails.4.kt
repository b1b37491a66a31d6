package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.OrderItemLine
import az.noqta.desktop.staff.data.remote.OrderReturnResult
import az.noqta.desktop.staff.ui.PinField
import az.noqta.desktop.staff.ui.QtyButton
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.launch

private val RETURN_REASONS = listOf(
    "Aşkar qüsur / nasazlıq",
    "Müştəri məmnun qalmadı",
    "Çatışmayanlar / yanlış model",
)

/** Partial order return: choose how many units of each line still owed to return, a reason, an
 *  optional comment and whether to restock; the manager PIN field appears once it is asked for. */
@Composable
fun ReturnDialog(
    order: OrderDto,
    onDone: (OrderReturnResult) -> Unit,
    onDismiss: () -> Unit,
) {
    val repo = StaffNet.repository
    val scope = rememberCoroutineScope()
    // Indexes into the qty map refer to this filtered list, not to order.items; fully returned
    // lines are dropped, so a line with qty 3 and returned 3 never shows.
    val lines = remember(order) { order.items.filter { it.qty - it.returned > 0 } }
    // A missing key counts as 0 units everywhere below.
    val qty = remember { mutableStateMapOf<Int, Int>() } // index → units being returned
    var reasonKey by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    var restock by remember { mutableStateOf(false) }
    var askPin by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }

    // Net price of one unit of the line at [index].
    fun unitNet(lines: List<OrderItemLine>, index: Int): Double = lines[index].unit_price

    // Uses the current picks, e.g. two units at 4.50 plus one at 10.00 gives 19.00.
    val estimate = lines.indices.sumOf { unitNet(lines, it) * (qty[it] ?: 0) }

    fun go() {
        // Checked here as well as by confirmEnabled, because go() can run whenever SDialog invokes
        // onConfirm.
        if (lines.isEmpty()) { error = tr("return_nothing"); return }
        if (reasonKey.isBlank()) { error = tr("cash_blocked_reason"); return }
        sending = true; error = null
        // Both lists use the same filter in index order, so lineIds[k] pairs with quantities[k];
        // lines left at 0 are not sent.
        val lineIds = lines.indices.filter { (qty[it] ?: 0) > 0 }.map { lines[it].id }
        val quantities = lines.indices.filter { (qty[it] ?: 0) > 0 }.map { i -> qty[i] ?: 0 }
        scope.launch {
            val r = repo.orderReturn(
                order.id, lineIds, quantities, reasonKey,
                comment = comment.takeIf { it.isNotBlank() },
                restock = restock,
                managerPin = if (askPin && pin.isNotBlank()) pin else null,
            )
            // Cleared before either branch, so confirm is enabled again after success or failure.
            sending = false
            r.onSuccess { res ->
                repo.supersedeCachedOrder(res.order) // only after the server says it's done
                onDone(res)
            }.onFailure { e ->
                error = e.message ?: tr("return_no_manager_pin")
            }
        }
    }

    SDialog(
        title = tr("return_title") + " #" + order.id,
        onDismiss = onDismiss,
        onConfirm = ::go,
        confirmText = tr("return_do"),
        confirmEnabled = !sending && lines.isNotEmpty(),
        loading = sending,
        destructive = true,
        width = 560.dp,
        error = error,
    ) {
        if (lines.isEmpty()) Text(tr("return_nothing"), style = inter(13.5.sp, color = NQ.Gray))
        // Only lines with units still owed are listed.
        lines.forEachIndexed { i, l ->
            val max = l.qty - l.returned
            val q = qty[i] ?: 0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    l.title,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = inter(13.5.sp, color = NQ.Black),
                    modifier = Modifier.weight(1f),
                )
                // Never goes below 0.
                QtyButton(Icons.Outlined.Remove) { qty[i] = maxOf(0, q - 1) }
                Text(
                    "$q / $max",
                    style = inter(14.sp, FontWeight.Bold, NQ.Black),
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
                // Never goes above the units still owed, max.
                QtyButton(Icons.Outlined.Add) { qty[i] = minOf(max, q + 1) }
            }
        }
        if (lines.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            DButton(tr("transfer_all"), kind = BtnKind.Ghost) {
                // Sets every line to its owed maximum, the same bound the plus button stops at.
                lines.indices.forEach { qty[it] = lines[it].qty - lines[it].returned }
            }
            Spacer(Modifier.weight(1f))
            Text(tr("return_estimate", formatAzn(estimate)), style = inter(13.5.sp, FontWeight.SemiBold, NQ.Text2))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The displayed label itself is stored as the reason, and only one can be selected at
            // a time.
            RETURN_REASONS.forEach { r -> DCheck(r, reasonKey == r) { reasonKey = r } }
        }
        DInput(
            value = comment,
            onValueChange = { comment = it.take(140) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = tr("cancel_comment"),
        )
        DCheck(tr("return_restock"), restock) { restock = it }
        // Note on how the refund is paid back, by the order's payment method.
        val refundNoteKey = when {
            // Checked first, so an order paid online gets the online note whatever its
            // payment_method is.
            order.isPaidOnline -> "return_method_online"
            order.payment_method == "card" -> "return_method_card"
            order.payment_method == "debt" -> "return_method_debt"
            else -> "return_method_cash"
        }
        Text(tr(refundNoteKey), style = inter(13.sp, color = NQ.Gray))
        if (askPin) PinField(pin) { pin = it }
    }
}
