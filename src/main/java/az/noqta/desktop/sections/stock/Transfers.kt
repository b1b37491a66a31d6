/*
 * TransfersScreen needs a branch. It loads that branch's transfer list, whose response carries the
 * branch's own warehouses, the other branches with their warehouses, and the incoming and outgoing
 * transfers. The list body receives shared holders, so a card's buttons can open TransferForm,
 * open TransferReceive, or set a confirmation through transfersAct. Each of these is rendered
 * below the page while its holder is set, and each closes with a reload after success.
 * TransferCard decides which buttons appear from the card's direction and status, and both sheets
 * post their lines as a JSON string built with Gson.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberLoad
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Transfers between this branch's warehouses and other branches: outgoing and incoming. */
@Composable
fun TransfersScreen(ctx: Ctx) {
    // With a branch id of zero or below, SNoBranch is shown. The function returns before any state
    // is remembered or any load starts.
    if (ctx.branchId <= 0) { SNoBranch(wt("nav_transfers")); return }
    rememberStockInfo()
    val scope = rememberCoroutineScope()
    // Keyed on the branch id, so changing branch refetches the whole list.
    val (state, reload) = rememberLoad(ctx.branchId) { Api.get("panel/transfer-list", mapOf("branch_id" to ctx.branchId)) }
    val confirm = remember { mutableStateOf<SConfirmReq?>(null) }
    // Null means the form is closed, and any pair opens it. The second value is the transfer to
    // edit, or null for a new one. The Boolean is never read here, since the destructuring skips
    // it with _.
    val form = remember { mutableStateOf<Pair<Boolean, Transfer?>?>(null) }
    // While this is non-null, TransferReceive is shown for that transfer.
    val receive = remember { mutableStateOf<Transfer?>(null) }
    // data is null until the load succeeds, and orEmpty then turns every list below into an empty
    // one.
    val data = state.loaded?.obj()
    val own = data?.os("warehouses").orEmpty().map(SWh::of)
    // Each other branch becomes a TrBranch holding its id, its title and its own warehouses.
    val others = data?.os("branches").orEmpty().map { TrBranch(i(it, "id"), s(it, "title"), os(it, "warehouses").map(SWh::of)) }
    val incoming = data?.os("incoming").orEmpty().map(Transfer::of)
    val outgoing = data?.os("outgoing").orEmpty().map(Transfer::of)

    DPage(wt("nav_transfers"), wt("tr_lead"), actions = {
        DButton(wl("tr_new"), Icons.Outlined.Add, BtnKind.Primary) { form.value = false to null }
    }) {
        DLoad(state, reload, TransfersTransfersScreenClosure4x1(others, incoming, outgoing, scope, reload, confirm, form, receive))
    }
    form.value?.let { (_, t) ->
        TransferForm(ctx.branchId, own, others + TrBranch(ctx.branchId, wt("tr_this_branch"), own), t, { form.value = null }) {
            form.value = null; reload()
        }
    }
    receive.value?.let { t -> TransferReceive(t, { receive.value = null }) { receive.value = null; reload() } }
    SConfirmHost(confirm.value) { confirm.value = null }
}

/** Asks [text]; on yes posts [action] for [t] and reloads. */
internal fun transfersAct(
    scope: CoroutineScope, reload: () -> Unit, confirm: MutableState<SConfirmReq?>, t: Transfer,
    action: String, text: String, danger: Boolean = false,
) {
    // action supplies both the title and the button text through the key "tr_" + action, and
    // danger marks the question as destructive.
    confirm.value = SConfirmReq(wt("tr_$action"), text, wt("tr_$action"), danger) {
        scope.launch {
            // The transfer and action go to TransfersTransfersScreenActClosure1x1. Its ApiResult
            // decides the outcome: reload on Ok, a toast with the message on Err.
            when (val r = TransfersTransfersScreenActClosure1x1(t, action)()) {
                is ApiResult.Ok -> reload()
                is ApiResult.Err -> Toast.show(r.message)
            }
        }
    }
}

/** One transfer: route, status, lines and the actions its side and status allow. */
@Composable
internal fun TransferCard(
    t: Transfer, dir: String, modifier: Modifier,
    onSend: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, onCancel: () -> Unit, onReceive: () -> Unit,
) {
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(NQ.white).border(1.dp, NQ.border, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The header reads like "#12 · Main → Bar", with the status badge from the key
            // "tr_st_" + status after it.
            Text("#${t.id} · ${t.fromTitle} → ${t.toTitle}", style = inter(14.sp, FontWeight.SemiBold, NQ.black))
            SBadge(wt("tr_st_${t.status}"), t.statusColor)
        }
        // Each line shows its name, quantity and unit. The received quantity is added in brackets
        // only when it is known and hasDiff is true, so a line sent as 5 and received as 4.5 shows
        // the 4.5 after the sent amount.
        t.lines.forEach { l ->
            Text("${l.name} · ${SF.q(l.qty)} ${l.unit}" + (l.received?.takeIf { l.hasDiff }?.let { " (${SF.q(it)})" } ?: ""),
                style = inter(13.sp, color = NQ.text2))
        }
        if (t.note.isNotEmpty()) Text(t.note, style = inter(12.sp, color = NQ.gray))
        Text("${wt("tr_created")} ${SF.at(t.created)} · ${sm(t.total)}", style = inter(12.sp, color = NQ.gray))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only three cases get buttons: an outgoing draft can be sent, edited or deleted, an
            // outgoing sent transfer can be cancelled, and an incoming sent transfer can be
            // received. Every other case leaves the row empty.
            when {
                dir == "outgoing" && t.status == "draft" -> {
                    DButton(wt("tr_send"), kind = BtnKind.Primary, onClick = onSend)
                    DButton(wt("tr_edit"), onClick = onEdit)
                    DButton(wt("tr_delete"), onClick = onDelete)
                }
                dir == "outgoing" && t.status == "sent" -> DButton(wt("tr_cancel"), onClick = onCancel)
                dir == "incoming" && t.status == "sent" -> DButton(wt("tr_receive"), kind = BtnKind.Primary, onClick = onReceive)
            }
        }
    }
}

/** New or edited transfer: source warehouse, destination branch, ingredient lines, note. */
@Composable
private fun TransferForm(
    branchId: Int, own: List<SWh>, dest: List<TrBranch>, t: Transfer?, onClose: () -> Unit, onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The source starts as the edited transfer's warehouse, else the first own warehouse, else 0.
    // remember has no key, so this happens only when the form opens.
    var fromWh by remember { mutableStateOf(t?.fromWh ?: own.firstOrNull()?.id ?: 0) }
    // The destination is seeded the same way. 0 stands for none and blocks saving, because canSave
    // needs toBranch above 0.
    var toBranch by remember { mutableStateOf(t?.toBranch ?: dest.firstOrNull()?.id ?: 0) }
    var note by remember { mutableStateOf(t?.note ?: "") }
    // Existing lines are copied into editable TrEditLine entries, with each quantity turned into
    // text through SF.q.
    val lines = remember { mutableStateListOf<TrEditLine>().apply { t?.lines?.forEach { add(TrEditLine(it.ingredientId, SF.q(it.qty))) } } }
    var ings by remember { mutableStateOf<List<SIng>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Ingredients are fetched once, and only stockable ones are kept. Until the fetch returns, the
    // ingredient pickers have no choices.
    LaunchedEffect(Unit) { ings = SLoad.ingredients().filter { it.stockable } }
    // A line counts only with a picked ingredient and a quantity above 0 once a comma becomes a
    // dot. Other lines are left out of the post. Example: "1,5" counts as 1.5, while "" and "abc"
    // count as 0.0 and are dropped. Saving needs at least one line that counts.
    val valid = lines.filter { it.ingredientId > 0 && (it.qty.replace(',', '.').toDoubleOrNull() ?: 0.0) > 0 }
    DSheet(
        if (t == null) wl("tr_new") else wt("tr_edit"), onClose,
        onSave = {
            busy = true
            scope.launch {
                val r = Api.post("panel/transfer-save", mapOf(
                    "id" to t?.id, "branch_id" to branchId, "from_wh" to fromWh, "to_branch" to toBranch, "note" to note,
                    "lines" to Gson().toJson(valid.map { mapOf("ingredient_id" to it.ingredientId, "qty" to it.qty.replace(',', '.').toDouble()) }),
                ))
                // busy is cleared before the result is handled. On Err the form stays open with
                // its message.
                busy = false
                when (r) {
                    is ApiResult.Ok -> onSaved()
                    is ApiResult.Err -> err = r.message
                }
            }
        },
        saveLabel = wt("save"), width = 620.dp, busy = busy, canSave = valid.isNotEmpty() && toBranch > 0, error = err,
    ) {
        // The source picker appears only when there is more than one own warehouse. With a single
        // warehouse, fromWh keeps its seeded value.
        if (own.size > 1) DPicker(wt("tr_from"), own.map { it.id to it.name }, fromWh, { fromWh = it })
        DPicker(wt("tr_to"), dest.map { it.id to it.title }, toBranch, { toBranch = it })
        lines.forEachIndexed { n, l ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                DPicker(wt("techcard_ingredient"), ings.map { it.id to it.label }, l.ingredientId, { l.ingredientId = it },
                    modifier = Modifier.weight(1f), placeholder = wt("tr_pick"))
                DField(wt("tr_qty"), l.qty, { l.qty = it }, Modifier.width(110.dp), numeric = true)
                // The line is removed by its position in the current pass over lines.
                DIconButton(Icons.Outlined.Delete, wt("tr_line_remove"), NQ.red) { lines.removeAt(n) }
            }
        }
        // A new line starts with ingredient 0 and an empty quantity, so it does not count until
        // both are filled in.
        DButton(wt("tr_line_add"), Icons.Outlined.Add) { lines.add(TrEditLine(0, "")) }
        DField(wt("wo_comment"), note, { note = it })
    }
}

/** Receiving an incoming transfer: the quantity that arrived per line (the sent one by default). */
@Composable
private fun TransferReceive(t: Transfer, onClose: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // got holds one text per line, in the order of t.lines, prefilled with the sent quantity.
    // Index n therefore pairs each field with its line.
    val got = remember { mutableStateListOf<String>().apply { t.lines.forEach { add(SF.q(it.qty)) } } }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    DSheet(wt("tr_receive") + " #${t.id}", onClose, onSave = {
        busy = true
        scope.launch {
            // Received quantities are keyed by the ingredient id as a string, and text that does
            // not parse is sent as 0.0. Example: lines A and B with texts "5" and "1,5" give A to
            // 5.0 and B to 1.5. Two lines with the same ingredient collapse into one key, and the
            // later one wins.
            val received = t.lines.mapIndexed { n, l -> l.ingredientId.toString() to (got[n].replace(',', '.').toDoubleOrNull() ?: 0.0) }.toMap()
            // Receiving goes through transfer-action with action "receive" and the quantities as a
            // JSON string.
            val r = Api.post("panel/transfer-action", mapOf("id" to t.id, "action" to "receive", "received" to Gson().toJson(received)))
            busy = false
            when (r) {
                is ApiResult.Ok -> onDone()
                is ApiResult.Err -> err = r.message
            }
        }
    }, saveLabel = wt("tr_receive"), busy = busy, error = err) {
        // Each field's label shows the line's name with the sent quantity and unit.
        t.lines.forEachIndexed { n, l ->
            DField("${l.name} (${SF.q(l.qty)} ${l.unit})", got[n], { got[n] = it }, numeric = true)
        }
    }
}
