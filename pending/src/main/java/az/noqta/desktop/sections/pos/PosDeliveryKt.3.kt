package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.ReceiptRenderer
import az.noqta.desktop.ui.kit.moneyAzn

import com.google.gson.JsonObject

import java.awt.image.BufferedImage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun deliveryPayFlowPaidNow(o: Order, bid: Int, onPaid: () -> Unit, fiscalPrint: Boolean) {
    // The fiscal step runs before onPaid, so the callback sees the order after fiscal handling.
    PosFiscal.afterPaid(o.id, bid, fiscalPrint)
    onPaid()
}

private fun setPayFlowOrder(orderState: MutableState<Order?>, it: Order) {
    orderState.value = it
}

/** Takes the pending shifted part, returns to the pay view and settles the part in the background. */
private fun confirmShiftedPart(
    scope: CoroutineScope,
    shiftState: MutableState<PendingPart?>,
    viewState: MutableState<String>,
    o: Order,
    bid: Int,
    onPaid: () -> Unit,
    orderState: MutableState<Order?>,
) {
    // Clearing the pending part before the launch means a second confirm returns here, so the same
    // part is never settled twice.
    val p = shiftState.value ?: return
    shiftState.value = null
    // The view goes back to "pay" at once; the payment finishes later in the coroutine.
    viewState.value = "pay"
    scope.launch {
        payShiftedPart(p, o, bid, onPaid, orderState)
    }
}

private fun payFlowPaid(o: Order, bid: Int, onPaid: () -> Unit, fp: Boolean) {
    deliveryPayFlowPaidNow(o, bid, onPaid, fp)
}

private fun openShiftView(shiftState: MutableState<PendingPart?>, viewState: MutableState<String>, p: PendingPart) {
    shiftState.value = p
    viewState.value = "shift"
}

/** Draws a 3dp-wide stripe in the stage colour along the card's left edge. */
private fun DrawScope.drawStageStripe(stageColor: Color) {
    // The width is converted from dp to pixels, and the height spans the whole draw area.
    drawRect(stageColor, size = Size(3.dp.toPx(), size.height))
}

private fun dlvCardItemLine(it: JsonObject): CharSequence =
    "${i(it, "qty")}× ${s(it, "title")}"

private fun deliveryZoneKey(it: DlvOrder): Comparable<*> = s(it.o, "delivery_zone")

/**
 * Ids that are not numbers sort as 0, ahead of every positive numeric id.
 */
private fun orderIdSortKey(it: DlvOrder): Comparable<*> = it.id.toIntOrNull() ?: 0

private fun sheetLineLabel(it: JsonObject): CharSequence =
    "${i(it, "qty")}× ${s(it, "title")}"

private fun routeSheetImage(name: String, ctx: Ctx, nowS: String, rows: List<DlvOrder>, stops: List<ReceiptRenderer.RouteStop>, collect: Ref.DoubleRef, config: PrinterConfig): BufferedImage =
    ReceiptRenderer.routeSheet(
        config.paperMm,
        "${wt("dlv_route_sheet")} — $name",
        "${ctx.session.branchName} · $nowS · ${rows.size} ${wt("dlv_rs_orders")}",
        stops,
        wt("dlv_rs_empty"),
        "${wt("dlv_rs_total_collect")}: ${moneyAzn(collect.element)}",
        listOf(
            "${wt("dlv_rs_courier_sign")}: ____________",
            "${wt("dlv_rs_dispatcher_sign")}: ____________",
        ),
    )

/**
 * Quantity and title are escaped together as one string.
 */
private fun routeSheetLine(esc: (String) -> String, it: JsonObject): CharSequence =
    esc("${i(it, "qty")}× ${s(it, "title")}")
