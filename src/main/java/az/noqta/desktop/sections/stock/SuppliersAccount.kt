/*
 * SupplierCard puts a supplier's terms line over AccountTab. AccountTab fetches that supplier's
 * account by id and shows the totals, one dated row per entry and a form for adding a payment.
 * Payment rows carry a delete button. Adding or deleting a payment goes through reload, which
 * refetches the account and also calls onChanged, so the caller's list is refreshed as well.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.num
import az.noqta.desktop.ui.kit.rememberLoad
import kotlinx.coroutines.launch

/** A supplier's card: its terms in a line and its account (what was received and paid, what is owed). */
@Composable
internal fun SupplierCard(s: SSupplier, onClose: () -> Unit, onChanged: () -> Unit) {
    DSheet(s.name, onClose, width = 640.dp) {
        // termsLine shows "—" when the supplier has no terms worth listing.
        Text(termsLine(s.terms), style = inter(12.sp, color = NQ.gray))
        AccountTab(s, onChanged)
    }
}

/** The account: received, paid and owed, the invoices and payments by date, a payment form. */
@Composable
internal fun AccountTab(sup: SSupplier, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val amount = remember { mutableStateOf("") }
    // Payments start with method "cash". SPayRow edits both the amount and the method holders.
    val method = remember { mutableStateOf("cash") }
    val busy = remember { mutableStateOf(false) }
    // Keyed on sup.id, so opening another supplier's card fetches that supplier's account.
    val (state, load) = rememberLoad(sup.id) { Api.get("panel/supplier-account", mapOf("id" to sup.id)) }
    // reload refetches this account and then calls onChanged. DLoad's own retry uses only load, so
    // a failed fetch does not reload the caller.
    val reload = { load(); onChanged() }
    DLoad(state, load) { el ->
        val o = obj(el)
        // The totals line reads received, paid and debt from the response object.
        Text("${wt("sa_received")}: ${sm(d(o, "received"))} · ${wt("sa_paid")}: ${sm(d(o, "paid"))} · ${wt("sa_debt")}: ${sm(d(o, "debt"))}",
            style = inter(13.sp, FontWeight.SemiBold, NQ.black))
        // Each entry of "lines" becomes a row with its date, its kind, an optional document number
        // and its amount.
        o.os("lines").forEach { l ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(SF.dmy(s(l, "at")), Modifier.width(90.dp), style = inter(12.sp, color = NQ.gray))
                // The kind text comes from the key "sa_kind_" plus the entry's kind. The number is
                // appended after a space only when it is non-empty.
                Text(wt("sa_kind_" + s(l, "kind")) + (s(l, "no").ifEmpty { null }?.let { " $it" } ?: ""), Modifier.weight(1f),
                    style = inter(13.sp, color = NQ.text2))
                // Payment amounts use STone.ok and all others use black. Only payment rows get the
                // delete button, whose launched block receives the entry and reload.
                Text(sm(d(l, "amount")), style = inter(13.sp, color = if (s(l, "kind") == "payment") STone.ok else NQ.black))
                if (s(l, "kind") == "payment") DIconButton(Icons.Outlined.Delete, wt("sa_pay_delete"), NQ.red) {
                    scope.launch(block = SuppliersAccountTabClosure1x5x2x1x1x1x1x1x1(l, reload))
                }
            }
        }
        SPayRow(wt("sa_pay_amount"), wt("sa_pay_btn"), amount, method, busy.value) {
            busy.value = true
            scope.launch {
                // The typed amount goes through num before posting, together with the supplier id
                // and the chosen method.
                when (val r = Api.post("panel/supplier-pay", mapOf("supplier_id" to sup.id, "amount" to num(amount.value), "method" to method.value))) {
                    is ApiResult.Ok -> { amount.value = ""; reload() }
                    is ApiResult.Err -> Toast.show(r.message)
                }
                // busy is cleared after either outcome, so the pay button comes back after a
                // failed post too.
                busy.value = false
            }
        }
    }
}
