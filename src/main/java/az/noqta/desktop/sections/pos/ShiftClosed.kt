/*
 * Fetches the bills closed in the current shift and shows them as a scrollable list whose rows
 * expand. ShiftClosed.cloud calls the panel endpoint and returns a pair of parsed data or an error
 * message, the same shape that ShiftClosedList takes as its load function. ShiftClosedList keeps
 * data, error and busy in remembered state holders. The first load runs through the local
 * reload(), and the refresh button runs through shiftClosedListReload, so both write to the same
 * holders. Each bill renders as a ClosedRow, and at most one row is expanded at a time, tracked by
 * bill id.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import com.google.gson.JsonObject
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.touchVScroll
import kotlinx.coroutines.launch

/** Bağlanmış növbənin çakları. */
data class ShiftClosed(
    val rows: List<ClosedBill>,
    val more: Boolean,
    /** `scope=own`. */
    val own: Boolean,
    val shiftOpen: Boolean,
    val since: String,
    /** Ödənilmiş məbləğlərin cəmi (`paid_sum`). */
    val paidSum: Double,
) {
    companion object {
        /**
         * own is true only when the scope string equals "own" exactly. Any other or empty scope
         * gives false, and every row passes through ClosedBill.of.
         */
        fun of(o: JsonObject): ShiftClosed = ShiftClosed(
            rows = o.os("rows").map { ClosedBill.of(it) },
            more = o.b("more"),
            own = o.s("scope") == "own",
            shiftOpen = o.b("shift_open"),
            since = o.s("since"),
            paidSum = o.d("paid_sum"),
        )

        /** `panel/order-shift-closed` — növbə bağlanışının çakları. */
        suspend fun cloud(branchId: Int): Pair<ShiftClosed?, String?> =
            when (val r = Api.get("panel/order-shift-closed", mapOf("branch_id" to branchId))) {
                is ApiResult.Ok -> of(r.result.obj()) to null
                is ApiResult.Err -> null to r.message
            }
    }
}

/**
 * List of the bills closed in the current shift: a header with the shift summary and a refresh
 * button, then one expandable row per bill, an empty-state text and a "more" note.
 *
 * @param load      suspending fetch → (data, error)
 * @param canReceipt whether paid bills show the receipt button
 * @param onReceipt open the receipt for the tapped bill
 * @param onOpen    when non-null, an expanded row shows a details button that calls it
 * @param compact   tighter row padding
 */
@Composable
fun ShiftClosedList(
    load: suspend () -> Pair<ShiftClosed?, String?>,
    canReceipt: Boolean,
    onReceipt: (ClosedBill) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onOpen: ((ClosedBill) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // These are kept as named MutableState objects rather than only as delegated vars because the
    // refresh closure writes to the holders directly.
    val dataState = remember { mutableStateOf<ShiftClosed?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(true) }
    var data by dataState
    var error by errorState
    var busy by busyState
    // Id of the expanded bill; tapping the same bill again collapses it.
    var open by remember { mutableStateOf<String?>(null) }

    // A null result leaves the last good list on screen, while error is always overwritten, so a
    // successful load clears a previous error.
    suspend fun reload() {
        busy = true
        val (d, e) = load()
        if (d != null) data = d
        error = e
        busy = false
    }
    // Keyed on Unit, this runs once when the list enters composition and does not re-run if a
    // different load lambda is passed later.
    LaunchedEffect(Unit) { reload() }

    val st = rememberScrollState()
    Box(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxSize().touchVScroll(st).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Header: shift summary, then the refresh button.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    val d = data
                    if (d != null) {
                        // Builds a throwaway ClosedBill whose only non-empty fields are 0.0 and
                        // d.since, just to reuse its whenText formatting for the shift start in
                        // the header.
                        Text(tr("desk_closed_since", ClosedBill("", "", "", 0.0, d.since, "", "", "", "", "", emptyList()).whenText, moneyAzn(d.paidSum)),
                            style = inter(12.5.sp, FontWeight.SemiBold, NQ.text2))
                        if (!d.shiftOpen) Text(tr("desk_closed_noshift"), style = inter(12.sp, color = NQ.gray))
                        if (d.own) Text(tr("desk_closed_own"), style = inter(12.sp, color = NQ.gray))
                    }
                }
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = NQ.tealDark, strokeWidth = 2.dp)
                // The refresh runs in the composable's own scope, so it is cancelled when the list
                // leaves composition. The spinner beside it shows for both the first load and
                // refreshes.
                DIconButton(Icons.Outlined.Refresh, wt("mon_refresh"), onClick = { scope.launch(block = ShiftClosedShiftClosedListClosure2x1x1x2x1x1(load, busyState, dataState, errorState)) })
            }

            // The notice can appear together with an older list, since a failed refresh keeps the
            // previous data.
            error?.let { DNotice(it) }

            data?.let { d ->
                if (d.rows.isEmpty()) {
                    Text(tr("desk_closed_empty"), modifier = Modifier.padding(vertical = 20.dp),
                        style = inter(13.5.sp, color = NQ.gray))
                }
                d.rows.forEach { b ->
                    key(b.id) {
                        // Because open stores an id, a bill that was expanded stays expanded after
                        // a refresh if it is still in the list.
                        val isOpen = open == b.id
                        ClosedRow(b, isOpen, compact, canReceipt,
                            onToggle = { open = if (open == b.id) null else b.id },
                            onReceipt = { onReceipt(b) },
                            onOpen = onOpen?.let { cb -> { cb(b) } })
                    }
                }
                if (d.more) Text(tr("desk_closed_more"),
                    style = inter(12.sp, color = NQ.gray))
            }
        }
        VerticalScrollbar(rememberScrollbarAdapter(st), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

@Composable
private fun ClosedRow(b: ClosedBill, open: Boolean, compact: Boolean, canReceipt: Boolean, onToggle: () -> Unit, onReceipt: () -> Unit, onOpen: (() -> Unit)?) {
    val shape = RoundedCornerShape(12.dp)
    // Tapping the summary toggles the detail block; the buttons sit outside the clickable
    // area so their taps don't also toggle the row.
    Column(Modifier.fillMaxWidth().clip(shape).background(NQ.white).border(1.dp, NQ.border, shape)) {
        Column(
            Modifier.fillMaxWidth()
                .clickable(onClick = onToggle).pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 12.dp, vertical = if (compact) 8.dp else 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank name falls back to the id, e.g. id "42" shows "#42".
                Text(b.name.ifBlank { "#" + b.id }, style = inter(14.sp, FontWeight.SemiBold, NQ.black),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // A voided bill still shows its total, but in gray instead of teal.
                Text(moneyAzn(b.total), style = inter(14.sp, FontWeight.Bold, if (b.isVoid) NQ.gray else NQ.tealText),
                    maxLines = 1)
            }
            // Blank parts are dropped before joining, e.g. whenText "12:30" with an empty waiter
            // gives "12:30" with no stray separator.
            val tail = listOf(b.whenText, b.waiter).filter { it.isNotBlank() }.joinToString(" · ")
            Text(tail, style = inter(12.sp, color = NQ.gray),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(b.payText, style = inter(12.sp, FontWeight.SemiBold, if (b.isVoid) NQ.gray else NQ.tealDark),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (open) {
            // Detail block: the bill's lines, who voided it, and the action buttons.
            HorizontalDivider(color = NQ.border)
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                b.lines.forEach { l ->
                    Row(verticalAlignment = Alignment.Top) {
                        // A whole quantity prints without decimals: 2.0 gives "2", while 1.5 stays
                        // "1.5".
                        val qty = if (l.qty % 1.0 == 0.0) l.qty.toLong().toString() else "${l.qty}"
                        Text("$qty × ${l.title}", style = inter(13.sp, color = NQ.black), modifier = Modifier.weight(1f))
                        // The line amount is computed here as qty × price, e.g. 1.5 × 4.0 = 6.0
                        // formatted by moneyAzn.
                        Text(moneyAzn(l.qty * l.price), style = inter(13.sp, color = NQ.text2))
                    }
                }
                // A voided bill shows who voided it, when that is known.
                if (b.isVoid && b.voidBy.isNotBlank())
                    Text("${wt("ra_closed_by")}: ${b.voidBy}", style = inter(12.sp, color = NQ.gray))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The receipt button needs both a paid bill and the caller's canReceipt flag.
                    if (b.paid && canReceipt)
                        DButton(wt("rc_btn"), Icons.Outlined.Receipt, onClick = onReceipt)
                    onOpen?.let { handler -> DButton(tr("desk_staff_details"), Icons.Outlined.Info, onClick = handler) }
                }
            }
        }
    }
}

/** [ShiftClosedList]'s reload over state holders: busy while [load] runs, a failed load keeps the old list. */
internal suspend fun shiftClosedListReload(
    load: suspend () -> Pair<ShiftClosed?, String?>, busy: MutableState<Boolean>, data: MutableState<ShiftClosed?>, error: MutableState<String?>,
) {
    busy.value = true
    val (d, e) = load()
    if (d != null) data.value = d
    // Written even when d is null, so the error shows next to the previous list.
    error.value = e
    busy.value = false
}
