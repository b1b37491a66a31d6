/*
 * Builds the discount dialogs of an order and the step that ends a discount approval.
 * DiscountDialog keeps the kind ("pct" or "amount"), the typed value, the reason and a promo code
 * as local state, and hands them to onApply or onPromo. When a discount needs approval, the caller
 * holds a NewDiscPin and shows DiscPinDialog, which reports the PIN through onConfirm.
 * finishDiscount then clears that NewDiscPin and may set autoPrecheck.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.data.remote.OrderTypeConfig
import az.noqta.desktop.staff.ui.Pill
import az.noqta.desktop.staff.ui.PinField
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.staff.ui.decimalInput
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** Percent steps offered for an order's discount. */
internal val DISC_STEPS = listOf(5, 10, 15, 20)

/** The approval dialog is done: it closes, and the order type's automatic precheck follows when the role may print one. */
internal fun finishDiscount(
    typeCfg: OrderTypeConfig?,
    canPrecheckRole: Boolean,
    newDiscPin: MutableState<NewDiscPin?>,
    autoPrecheck: MutableState<Boolean>,
) {
    // Clearing the held NewDiscPin drops the pending approval whatever happens next.
    newDiscPin.value = null
    // Only precheck_auto equal to 1 triggers it. A null typeCfg or any other value leaves
    // autoPrecheck unchanged, and this never sets it to false.
    if (canPrecheckRole && typeCfg?.precheck_auto == 1) autoPrecheck.value = true
}

/**
 * An order's discount: a percent step or a typed value (percent or money) with its reason, or a
 * promo code. [onApply] gets kind, value and reason; [onPromo] the code.
 */
@Composable
internal fun DiscountDialog(
    busy: Boolean,
    error: String?,
    onApply: (String, String, String) -> Unit,
    onPromo: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Switching kind keeps the typed value, so 10 typed as percent becomes 10 money when ₼ is
    // picked.
    var kind by remember { mutableStateOf("pct") }
    var value by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // v only gates the confirm button. An empty or unparsable value gives null and disables it,
    // and 0 is accepted. onApply still gets the raw string, not v.
    val v = value.toDoubleOrNull()
    SDialog(
        title = wt("disc_title_order"), onDismiss = onDismiss, confirm = wt("new_order_discount"),
        onConfirm = { onApply(kind, value, reason.trim()) }, confirmEnabled = !busy && v != null && v >= 0.0,
        busy = busy, width = 480.dp, error = error,
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Pill("%", kind == "pct", onClick = { kind = "pct" })
            Pill("₼", kind == "amount", onClick = { kind = "amount" })
            // Step pills appear only for percent. A step shows as selected only when the text
            // equals its number exactly, so "10" marks 10% but "10.0" marks none. Tapping a step
            // replaces the value.
            if (kind == "pct") DISC_STEPS.forEach { p -> Pill("$p%", value == "$p", onClick = { value = "$p" }) }
        }
        DInput(value, { value = decimalInput(it) }, Modifier.fillMaxWidth(), label = tr("disc_custom"))
        // The reason is cut to 140 characters as it is typed, and it is trimmed only when it goes
        // to onApply.
        DInput(reason, { reason = it.take(140) }, Modifier.fillMaxWidth(), label = wt("new_order_disc_reason"))
        Text(wt("nav_promocodes"), style = inter(13.sp, color = NQ.gray))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DInput(code, { code = it }, Modifier.weight(1f), label = wt("nav_promocodes"))
            // The promo path ignores kind and value. It needs a non-blank code and no call in
            // progress, and it sends the code trimmed.
            DButton(wt("promo_apply"), enabled = !busy && code.isNotBlank(), onClick = { onPromo(code.trim()) })
        }
    }
}

/** A manager's PIN for the discount [d] that needs approval. */
@Composable
internal fun DiscPinDialog(d: NewDiscPin, pin: MutableState<String>, busy: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    SDialog(
        title = wt("approval_title"), onDismiss = onDismiss, confirm = tr("approve_pin"), onConfirm = onConfirm,
        confirmEnabled = !busy && pin.value.length == 4, busy = busy, width = 420.dp, error = d.error,
    ) {
        // The suffix follows d.kind, so the value 15 reads "15%" for percent and "15 ₼" for any
        // other kind.
        Text(wt("new_order_discount") + " · " + d.value + if (d.kind == "pct") "%" else " ₼", style = inter(14.sp, color = NQ.text2))
        // Done confirms only at exactly four digits, the same rule as the button, so an early
        // press does nothing.
        PinField(pin.value, { pin.value = it }, onDone = { if (pin.value.length == 4) onConfirm() })
    }
}
