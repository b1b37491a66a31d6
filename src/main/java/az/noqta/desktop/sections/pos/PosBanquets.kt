package az.noqta.desktop.sections.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DDateField
import az.noqta.desktop.ui.kit.DEmpty
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Banquet bookings: the open ones with their actions, the cancelled ones still holding money. */
@Composable
internal fun BanquetsScreen(ctx: Ctx) {
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    val tick = remember { mutableStateOf(0) }
    val dlg = remember { mutableStateOf<BqDlg?>(null) }
    var state by remember(bid) { mutableStateOf<Loadable<Banquets.ListReply>>(Loadable.Loading) }
    var tab by remember { mutableStateOf("open") }
    LaunchedEffect(bid, tick.value) {
        state = Banquets.list(bid).fold({ Loadable.Loaded(it) }, { Loadable.Failed(it.message.orEmpty()) })
    }
    DPage(wt("nav_banquets"), actions = {
        PosChoice(wt("bq_tab_open"), tab == "open") { tab = "open" }
        PosChoice(wt("bq_tab_closed"), tab == "closed") { tab = "closed" }
    }) {
        DLoad(state, { tick.value++ }) { reply -> BanquetsList(reply.list, tab, scope, dlg, tick) }
    }
    dlg.value?.let { BanquetDialog(it, scope, tick) { dlg.value = null } }
}

/** The banquets of [tab]: open ones as cards with actions, cancelled ones with a free balance. */
@Composable
internal fun BanquetsList(list: List<Banquet>, tab: String, scope: CoroutineScope, dlg: MutableState<BqDlg?>, tick: MutableState<Int>) {
    val shown = if (tab == "open") list.filter { it.status != "cancelled" } else list.filter { it.status == "cancelled" || it.freeBalance > 0 }
    if (shown.isEmpty()) DEmpty(wt("bq_empty"))
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        shown.forEach { b ->
            if (tab == "open") DCard(Modifier.fillMaxWidth()) { BanquetCard(b, scope, dlg, tick) }
            else DCard(Modifier.fillMaxWidth(), content = PosBanquetsBanquetsListClosure3x1x1x2x1(b, dlg))
        }
    }
}

/** The banquet's "in N days · date" line, red from the day before. */
@Composable
internal fun BanquetMark(b: Banquet) = Text(Banquets.mark(b), style = inter(12.5.sp, FontWeight.SemiBold, if (b.daysLeft <= 1) NQ.red else NQ.tealDark))

/** The open banquet's action buttons. */
@Composable
internal fun FlowRowScope.BanquetActions(b: Banquet, scope: CoroutineScope, dlg: MutableState<BqDlg?>, tick: MutableState<Int>) =
    PosBanquetsBanquetsListClosure3x1x1x1x1x2(b, scope, dlg, tick)(this)

/** A money badge (prepaid, free balance). */
@Composable
internal fun PrepayBadge(text: String) = Text(
    text, Modifier.clip(RoundedCornerShape(6.dp)).background(NQ.softGreen).padding(horizontal = 8.dp, vertical = 3.dp),
    style = inter(12.sp, FontWeight.SemiBold, NQ.green),
)

/** Posts [body] to [path]; a failure is shown, and either way the list reloads through [tick]. */
internal fun post(scope: CoroutineScope, tick: MutableState<Int>, path: String, body: Map<String, Any?>) {
    scope.launch {
        (Api.post(path, body) as? ApiResult.Err)?.let { Toast.show(it.message) }
        tick.value++
    }
}

/** Prints the banquet's kitchen ticket again (a print job of its own). */
internal class PosBanquetsBanquetsListClosure3x1x1x1x1x2x5x1x1(private val b: Banquet) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = printBanquetKitchen(b)
}

/**
 * The dialog [d] names: open as an order at a table, take or refund a prepayment, edit,
 * cancel, or keep a cancelled one's money. Each goes through `panel/banquet-update`.
 */
@Composable
internal fun BanquetDialog(d: BqDlg, scope: CoroutineScope, tick: MutableState<Int>, onClose: () -> Unit) {
    val busy = remember(d) { mutableStateOf(false) }
    val amount = remember(d) { mutableStateOf("") }
    val method = remember(d) { mutableStateOf("cash") }
    val text = remember(d) { mutableStateOf("") }
    fun send(body: Map<String, Any?>, after: suspend (ApiResult.Ok) -> Unit = {}) {
        busy.value = true
        scope.launch {
            when (val r = Api.post("panel/banquet-update", body)) {
                is ApiResult.Ok -> { after(r); onClose() }
                is ApiResult.Err -> Toast.show(r.message)
            }
            busy.value = false
            tick.value++
        }
    }
    when (d) {
        is BqDlg.Edit -> BanquetEditSheet(d.b, scope, onClose = { onClose(); tick.value++ })
        is BqDlg.Pay, is BqDlg.Refund -> {
            val b = if (d is BqDlg.Pay) d.b else (d as BqDlg.Refund).b
            val refund = d is BqDlg.Refund
            DSheet(title = wt(if (refund) "bq_refund_btn" else "bq_prepay_btn") + " · " + b.title, onClose = onClose,
                primaryEnabled = (amount.value.toDoubleOrNull() ?: 0.0) > 0 && !busy.value, primaryBusy = busy.value,
                onPrimary = { send(mapOf("id" to b.id, (if (refund) "refund" else "prepay") to amount.value, "method" to method.value)) }) {
                if (refund) PosHint("${wt("bq_free")}: ${b.freeBalance.takeIf { it > 0 } ?: b.prepaid}")
                DField(wt("bq_amount"), amount.value, { amount.value = decimalFilter(it) }, Modifier.width(160.dp), numeric = true)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (refund) BanquetRefundMethodChoices(b, method)
                    else listOf("cash", "card").forEach { m -> PosChoice(wt("bq_m_$m"), method.value == m) { method.value = m } }
                }
            }
        }
        is BqDlg.Open -> DSheet(title = wt("bq_open_btn") + " · " + d.b.title, onClose = onClose, primaryBusy = busy.value, primaryEnabled = !busy.value,
            onPrimary = { send(mapOf("id" to d.b.id, "open" to 1, "table" to text.value.ifBlank { d.b.table })) { r -> openBanquetPrint(s(obj(r.result), "order_id"), d.b, text.value.ifBlank { d.b.table }) } }) {
            DField(wt("new_order_table"), text.value.ifBlank { d.b.table }, { text.value = it })
        }
        is BqDlg.Cancel -> DSheet(title = wt("bq_cancel") + " · " + d.b.title, onClose = onClose, primaryBusy = busy.value, primaryEnabled = !busy.value,
            onPrimary = { send(mapOf("id" to d.b.id, "status" to "cancelled")) }) { PosHint(Banquets.mark(d.b)) }
        is BqDlg.Keep -> DSheet(title = wt("bq_keep_btn") + " · " + d.b.title, onClose = onClose, primaryBusy = busy.value, primaryEnabled = !busy.value,
            onPrimary = { send(mapOf("id" to d.b.id, "keep" to 1)) }) { PosHint("${wt("bq_free")}: ${d.b.freeBalance}") }
    }
}

/** Edits a banquet's name, date and time, guests and note. */
@Composable
internal fun BanquetEditSheet(b: Banquet, scope: CoroutineScope, onClose: () -> Unit, onSaved: () -> Unit = onClose) {
    val inF = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm") }
    val name = remember { mutableStateOf(b.name) }
    val at = remember { mutableStateOf(DDate.parse(b.schedAt)) }
    val time = remember { mutableStateOf(at.value?.toLocalTime()?.toString() ?: "") }
    val guests = remember { mutableStateOf(if (b.guests > 0) b.guests.toString() else "") }
    val note = remember { mutableStateOf(b.note) }
    val busy = remember { mutableStateOf(false) }
    DSheet(title = wt("bq_edit") + " · " + b.title, onClose = onClose, primaryBusy = busy.value, primaryEnabled = !busy.value,
        onPrimary = { busy.value = true; scope.launch { saveBanquetEdit(b, inF, onSaved, name, at, guests, note, busy) } }) {
        DField(wt("res_name"), name.value, { name.value = it })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            DDateField(at.value?.toLocalDate(), onChange = { d -> at.value = d.atTime(at.value?.toLocalTime() ?: LocalTime.of(18, 0)) })
            DField(wt("bq_time"), time.value, { t ->
                time.value = t.take(5)
                runCatching { LocalTime.parse(time.value) }.getOrNull()?.let { lt -> at.value = (at.value?.toLocalDate() ?: DDate.today()).atTime(lt) }
            }, Modifier.width(100.dp))
            DField(wt("bq_guests"), guests.value, { guests.value = it.filter(Char::isDigit) }, Modifier.width(100.dp), numeric = true)
        }
        DField(wt("bq_note"), note.value, { note.value = it }, multiline = true)
    }
}
