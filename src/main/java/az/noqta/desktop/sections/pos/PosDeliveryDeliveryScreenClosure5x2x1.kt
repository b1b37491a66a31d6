/*
 * Renders a delivery board: four columns of order cards grouped by stage, then a cash-box card and
 * a report card. Orders are parsed again from the "orders" array of data on every composition.
 * Card taps write straight into MutableState objects owned by the caller. Card actions either call
 * setStatus with the shared states or store the order in payAsk or failFor. Cash-box and report
 * content are delegated to two sibling composables that receive subsets of the same states.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.os
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDateTime

/**
 * Implements the composable function type so an instance can be passed as a Column content lambda;
 * because every state is shared with the caller, writes here recompose the enclosing screen.
 */
internal class PosDeliveryDeliveryScreenClosure5x2x1(
    private val data: JsonObject,
    private val scope: CoroutineScope,
    private val bid: Int,
    private val state: MutableState<Loadable<JsonObject>>,
    private val sel: MutableState<Set<String>>,
    private val now: MutableState<LocalDateTime>,
    private val busy: MutableState<Boolean>,
    private val period: MutableState<DPeriod>,
    private val report: MutableState<JsonObject?>,
    private val payAsk: MutableState<DlvOrder?>,
    private val failFor: MutableState<DlvOrder?>,
    private val counted: MutableState<Map<Int, String>>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        val orders = data.os("orders").map(::DlvOrder)
        val cols = listOf("cooking" to "dlv_st_cooking", "ready" to "dlv_st_ready", "on_way" to "dlv_st_on_way", "done" to "dlv_st_delivered")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            cols.forEach { (k, lbl) ->
                val list = orders.filter { if (k == "done") it.closed else it.stage == k }
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(NQ.grayLight).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // For the done column with three orders this reads as the delivered label, " /
                    // ", the failed label, then " · 3"; other columns show only their label and
                    // count.
                    Text(wt(lbl) + (if (k == "done") " / " + wt("dlv_st_failed") else "") + " · " + list.size, style = inter(13.sp, FontWeight.Bold, NQ.black))
                    if (list.isEmpty()) {
                        Text(wt("dlv_empty_col"), style = inter(12.5.sp, color = NQ.faint), modifier = Modifier.padding(vertical = 12.dp))
                    }
                    // The toggle lambda is remembered per order, and the action lambda is
                    // remembered per scope, bid, state and order. "delivered" changes status only
                    // for a paid order, otherwise it sets payAsk so the caller can ask for payment
                    // first. "failed" only sets failFor, and unknown actions do nothing.
                    list.forEach { o ->
                        DlvCard(
                            o, o.id in sel.value, now.value, busy.value,
                            remember(o) {
                                { // toggle
                                    // The set is replaced with a new one rather than mutated, so
                                    // the state write is observed and cards recompose with the new
                                    // selection.
                                    sel.value = if (o.id in sel.value) sel.value - o.id else sel.value + o.id
                                }
                            },
                            remember(scope, bid, state, o) {
                                { a: String ->
                                    when (a) {
                                        "on_way" -> setStatus(scope, busy, bid, now, state, sel, period, report, o, mapOf("status" to "on_way"))
                                        "delivered" -> if (o.paid) setStatus(scope, busy, bid, now, state, sel, period, report, o, mapOf("status" to "delivered")) else payAsk.value = o
                                        "failed" -> failFor.value = o
                                        "ready" -> setStatus(scope, busy, bid, now, state, sel, period, report, o, mapOf("status" to "ready"))
                                        else -> {}
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }

        // cash box
        DCard(Modifier.fillMaxWidth(), title = wt("dlv_cash_title")) {
            // The section composable is built and invoked at once with the card's content
            // receiver, passing the same states the board uses.
            PosDeliveryDeliveryScreenClosure5x2x1x2(data, scope, bid, state, counted, busy, now, sel)(this)
        }

        // report
        DCard(Modifier.fillMaxWidth()) {
            // The report section needs only the selected period and the last loaded report.
            PosDeliveryDeliveryScreenClosure5x2x1x3(period, report)(this)
        }
    }
}
