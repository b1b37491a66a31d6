/*
 * SuppliersScreen loads the supplier list for the current branch, filters it by the search text,
 * orders it by the chosen column and direction, and hands the rows to the table inside the loading
 * wrapper. The MutableState holders for sort, direction, card, edit and confirm are passed down,
 * so a table row can open a supplier's card, the add or edit sheet, or a delete question. The
 * screen renders each of these below the page while its holder is set. After every successful
 * write, the sheet, the card and the delete path call the same reload, so the list is fetched
 * again.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.ComposableBridge1
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.dSwitchColors
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberLoad
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Suppliers: the searchable, sortable table, the VAT-payer flag, add or edit, delete. */
@Composable
fun SuppliersScreen(ctx: Ctx) {
    rememberStockInfo()
    val scope = rememberCoroutineScope()
    // rememberLoad is keyed on ctx.branchId, so switching branch runs the fetch again. The
    // returned reload is shared with the sheet, the card and the delete path.
    val (state, reload) = rememberLoad(ctx.branchId) { Api.get("panel/supplier-list") }
    val search = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf(0) }
    val asc = remember { mutableStateOf(true) }
    // While this is non-null, SupplierCard is shown for that supplier. Closing the card sets it
    // back to null.
    val card = remember { mutableStateOf<SSupplier?>(null) }
    // The first value tells whether the sheet is open. The second is the supplier to edit, or null
    // for a new one, so true to null means add.
    val edit = remember { mutableStateOf<Pair<Boolean, SSupplier?>>(false to null) }
    // SConfirmHost shows the pending question while this is non-null, and clears it when
    // dismissed.
    val confirm = remember { mutableStateOf<SConfirmReq?>(null) }
    val vatPayer = remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once when the screen enters composition. The switch therefore
    // reads false until SLoad.vatPayer returns.
    LaunchedEffect(Unit) { vatPayer.value = SLoad.vatPayer() }

    val q = search.value.trim().lowercase()
    val all = state.loaded?.objs()?.map(SSupplier::of) ?: emptyList()
    // Names are matched case-insensitively. Phones are matched against the lowercased query as
    // typed, and an empty query keeps every row. Example: " Ali " becomes "ali" and matches both
    // "Alik" and "ALI Ltd".
    val found = all.filter { q.isEmpty() || it.name.lowercase().contains(q) || it.phone.contains(q) }
    // Sort 1 orders by phone, 3 by debt and 4 by overdue. Any other value orders by lowercased
    // name. A supplier without a balance sorts as 0.0.
    val key: (SSupplier) -> Comparable<*> = when (sort.value) {
        1 -> { s -> s.phone }
        3 -> { s -> s.balance?.debt ?: 0.0 }
        4 -> { s -> s.balance?.overdue ?: 0.0 }
        else -> { s -> s.name.lowercase() }
    }
    // compareBy always sorts ascending, and descending order is that list reversed. Example: debts
    // 5, 0, 12 give 0, 5, 12 ascending and 12, 5, 0 descending.
    val rows = found.sortedWith(compareBy(key)).let { if (asc.value) it else it.reversed() }

    DPage(
        wt("nav_suppliers"),
        actions = {
            Text(wt("vat_payer_label"), style = inter(13.sp, color = NQ.Gray))
            Switch(vatPayer.value, { on ->
                vatPayer.value = on
                // The switch moves at once, before the launched block runs. The block receives the
                // new value and the holder.
                scope.launch(block = SuppliersSuppliersScreenClosure3x1x1x1x1x1(on, vatPayer))
            }, colors = dSwitchColors())
            DSearch(search.value, { search.value = it })
            DButton(wt("supplier_add_btn"), Icons.Outlined.Add, BtnKind.Primary) { edit.value = true to null }
        },
    ) {
        // DLoad handles loading and failure for state, with reload as its retry. Once data is
        // loaded, SuppliersSuppliersScreenClosure3x2 builds the body from rows and the shared
        // holders.
        DLoad(state, reload, SuppliersSuppliersScreenClosure3x2(rows, search, sort, asc, card, scope, reload, edit, confirm))
    }

    // Closing resets the pair to false to null. A successful save does the same and then reloads
    // the list.
    if (edit.value.first) SupplierSheet(edit.value.second, { edit.value = false to null }) {
        edit.value = false to null
        reload()
    }
    card.value?.let { SupplierCard(it, { card.value = null }, reload) }
    SConfirmHost(confirm.value) { confirm.value = null }
}

/** One line of a supplier's terms: payment (with its days), method, minimum order, lead time. */
internal fun termsLine(t: STerms?): String = t?.let {
    // Each part is dropped when it is blank or not positive, and the remaining parts are joined
    // with " · ". Payment days are appended only when above 0. Null terms, or terms with every
    // part dropped, give "—". Example: pay "prepay", days 7, blank method, minOrder 0 and leadDays
    // 3 give "prepay 7 · 3" followed by the sa_days text.
    listOfNotNull(
        it.pay.ifBlank { null }?.let { p -> if (it.days > 0) "$p ${it.days}" else p },
        it.method.ifBlank { null },
        it.minOrder.takeIf { m -> m > 0 }?.let(::sm),
        it.leadDays.takeIf { d -> d > 0 }?.let { d -> "$d ${wt("sa_days")}" },
    ).joinToString(" · ")
}?.ifEmpty { null } ?: "—"

/** Asks before removing [s]; on yes the supplier is deleted and the list reloads. */
internal fun askDelete(scope: CoroutineScope, reload: () -> Unit, confirm: MutableState<SConfirmReq?>, s: SSupplier) {
    // The same "supplier_delete_btn" text serves as the title and the confirm label, and the
    // supplier's name is the question's body.
    confirm.value = SConfirmReq(wt("supplier_delete_btn"), s.name, wt("supplier_delete_btn"), danger = true) {
        // The launched block receives the supplier and reload, so the list is fetched again after
        // removal.
        scope.launch(block = SuppliersSuppliersScreenAskDeleteClosure1x1(s, reload))
    }
}

/** The scrolling supplier table inside the list body. */
internal class SuppliersSuppliersScreenClosure3x2x1(
    private val rows: List<SSupplier>,
    private val sort: MutableState<Int>,
    private val asc: MutableState<Boolean>,
    private val card: MutableState<SSupplier?>,
    private val scope: CoroutineScope,
    private val reload: () -> Unit,
    private val edit: MutableState<Pair<Boolean, SSupplier?>>,
    private val confirm: MutableState<SConfirmReq?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Inside invoke, the parameter named scope is the ColumnScope that SupplierTable extends,
        // while this.scope is the stored CoroutineScope passed on for launching writes.
        scope.SupplierTable(rows, sort, asc, card, this.scope, reload, edit, confirm)
    }
}

/** Adds a supplier ([s] null) or edits [s]: name, phone and note. */
@Composable
private fun SupplierSheet(s: SSupplier?, onClose: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember has no key, so the fields are seeded from s only when the sheet first composes. The
    // screen drops the sheet on close, so the next open starts fresh.
    var name by remember { mutableStateOf(s?.name ?: "") }
    var phone by remember { mutableStateOf(s?.phone ?: "") }
    var note by remember { mutableStateOf(s?.note ?: "") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    DSheet(
        if (s == null) wt("supplier_add_btn") else wt("supplier_edit_btn"), onClose,
        onSave = {
            busy = true
            scope.launch {
                // Every field is trimmed before posting. Because canSave needs a non-blank name, a
                // name made only of spaces can never be saved.
                val form = mapOf("name" to name.trim(), "phone" to phone.trim(), "note" to note.trim())
                // Create is used when s is null. Otherwise update is posted with the same form
                // plus the supplier's id.
                val r = if (s == null) Api.post("panel/supplier-create", form)
                else Api.post("panel/supplier-update", form + ("id" to s.id))
                // busy is cleared before the result is handled. On Err the message shows in the
                // sheet, and the sheet stays open with its fields intact.
                busy = false
                when (r) {
                    is ApiResult.Ok -> onSaved()
                    is ApiResult.Err -> err = r.message
                }
            }
        },
        saveLabel = wt("save"), busy = busy, canSave = name.isNotBlank(), error = err,
    ) {
        DField(wt("supplier_name_label"), name, { name = it })
        DField(wt("supplier_phone_label"), phone, { phone = it })
        DField(wt("supplier_note_label"), note, { note = it })
    }
}
