/*
 * Builds the branch's courier dispatch screen. It loads the delivery list and a courier report for
 * a chosen period. Staff can select open orders and assign them to a courier or unassign them,
 * move each order through its stages, take payment on delivery, or record a failure with a reason.
 * DeliveryScreen creates the Compose state holders and passes them by reference to top-level
 * helpers; those helpers post to the API and then refresh through deliveryScreenLoad and
 * loadReport, with a shared busy flag disabling actions while a status request runs. A courier's
 * route sheet goes either to receipt printers as a bitmap or out as an HTML page, and both
 * versions sum the cash to collect as total minus prepaid.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import java.time.LocalDateTime
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.DeliveryDining
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.getBool
import az.noqta.desktop.core.getObject
import az.noqta.desktop.core.sn
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import az.noqta.desktop.staff.ui.cash.OpenShiftDialog
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.ui.kit.Toast
import androidx.compose.ui.graphics.vector.ImageVector
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.printing.PrintService
import az.noqta.desktop.staff.printing.ReceiptRenderer
import java.time.format.DateTimeFormatter
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import az.noqta.desktop.staff.printing.PrinterConfig
import java.awt.image.BufferedImage

/**
 * Courier dispatch panel: assigning ready deliveries to couriers, route sheets, and the
 * delivered and failed outcomes of an order.
 */
@Composable
internal fun DeliveryScreen(ctx: Ctx) {
    // Every state holder below except the list state uses remember without a key, so the
    // selection, courier and period survive a change of branch id.
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    // Keyed on the branch id, so switching branch resets the list to Loading instead of showing
    // the previous branch's orders.
    val stateS = remember(bid) { mutableStateOf<Loadable<JsonObject>>(Loadable.Loading) }
    // Selected order ids, in the same string form as DlvOrder.id; deliveryScreenLoad trims this
    // set to orders that are still open.
    val selS = remember { mutableStateOf(emptySet<String>()) }
    var sel by selS
    // Courier id 0 means none is picked; the picker's first option maps 0 to the prompt label, and
    // assign treats 0 as unassign.
    val courierS = remember { mutableStateOf(0) }
    var courier by courierS
    val counted = remember { mutableStateOf(mapOf<Int, String>()) }
    // Starts on the week preset; changing it reruns loadReport through the LaunchedEffect keyed on
    // the period below.
    val period = remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.Week)) }
    val report = remember { mutableStateOf<JsonObject?>(null) }
    // While payAsk is non-null the pay flow is shown for that order; failFor does the same for the
    // failure-reason sheet.
    val payAsk = remember { mutableStateOf<DlvOrder?>(null) }
    val failFor = remember { mutableStateOf<DlvOrder?>(null) }
    // Shared by assign and setStatus; the card buttons and the assign buttons are enabled only
    // while it is false.
    val busyS = remember { mutableStateOf(false) }
    val busy by busyS
    // Timestamp of the last list load, written by deliveryScreenLoad whether the load succeeds or
    // not.
    val nowS = remember { mutableStateOf(LocalDateTime.now(DDate.BAKU)) }

    // Initial list load, rerun whenever the branch id changes; the closure gets the same holders
    // that deliveryScreenLoad writes.
    LaunchedEffect(bid, block = PosDeliveryDeliveryScreenClosure4x6x1x1(bid, nowS, stateS, selS))
    // The report reloads when either the branch or the selected period changes.
    LaunchedEffect(bid, period.value) { loadReport(bid, period, report) }
    LiveEffect(bid) { deliveryScreenLoad(bid, nowS, stateS, selS) }

    // loaded is null while Loading or Failed, so couriers is empty and the picker offers only the
    // prompt.
    val d = stateS.value.loaded
    val couriers = d?.os("couriers") ?: emptyList()

    DPage(wt("nav_delivery"), wt("dlv_lead"), actions = {
        val options = listOf(0 to wt("dlv_pick_courier")) + couriers.map { it.i("id") to it.s("name") }
        DPicker("", options, courier, { courier = it }, width = 200.dp)
        DButton(
            wt("dlv_assign"), Icons.Outlined.PersonAdd, BtnKind.Primary,
            enabled = courier != 0 && sel.isNotEmpty() && !busy,
            onClick = { assign(scope, selS, busyS, bid, nowS, stateS, courier) },
        )
        DButton(
            wt("dlv_unassign"), Icons.Outlined.PersonRemove,
            enabled = sel.isNotEmpty() && !busy,
            onClick = { assign(scope, selS, busyS, bid, nowS, stateS, 0) },
        )
        var menu by remember { mutableStateOf(false) }
        Box {
            // Each courier in the menu produces a route sheet for that courier and also becomes
            // the picked courier.
            DButton(wt("dlv_route_sheet"), Icons.Outlined.Print, onClick = { menu = true })
            DropdownMenu(menu, { menu = false }, containerColor = NQ.white) {
                for (c in d?.os("couriers") ?: emptyList()) {
                    val cid = c.i("id")
                    // The menu closes first; the chosen id is then stored through courierS so the
                    // picker and the printing closure see the same courier.
                    DropdownMenuItem({ Text(c.s("name")) }, { menu = false
                        courier = cid
                        // A receipt printer takes the sheet; without one it opens as a page.
                        if (PosPrint.receiptPrinters("delivery").isEmpty()) d?.let { routeSheet(it, cid, ctx, false) }
                        else d?.let { scope.launch(block = PosDeliveryDeliveryScreenClosure4x5x3x3x1x1x1(it, ctx, courierS)) }
                    })
                }
            }
        }
        DButton(wt("mon_refresh"), Icons.Outlined.Refresh, onClick = { scope.launch(block = PosDeliveryDeliveryScreenClosure6x3x1x1(bid, nowS, stateS, selS)) })
    }) {
        // Retry sets the state back to Loading before reloading, so DLoad shows its spinner
        // instead of the old error; the content closure receives every state holder it needs to
        // call the action helpers.
        DLoad(stateS.value, { stateS.value = Loadable.Loading; scope.launch(block = PosDeliveryDeliveryScreenClosure5x1x1x1(bid, nowS, stateS, selS)) },
            PosDeliveryDeliveryScreenClosure5x2(scope, bid, stateS, selS, nowS, busyS, period, report, payAsk, failFor, counted))
    }

    // The three callbacks map the pay flow's outcomes: a direct payment with a method goes to
    // payWithMethod, an already-paid result to payDelivered (delivered, no pay_method), and
    // closing to payAndLoad (list reload only).
    payAsk.value?.let { o ->
        DeliveryPayFlow(
            o.id, bid,
            { method, print, fiscal -> payWithMethod(o, payAsk, scope, busyS, bid, nowS, stateS, selS, period, report, method, print, fiscal) },
            { payDelivered(o, payAsk, scope, busyS, bid, nowS, stateS, selS, period, report) },
            { payAndLoad(scope, payAsk, bid, nowS, stateS, selS) },
        )
    }
    // Failure sheet for one order; closing it clears failFor, and OK hands the chosen key and text
    // to failDelivery.
    failFor.value?.let { o ->
        val key = remember(o.id) { mutableStateOf("no_answer") }
        val text = remember(o.id) { mutableStateOf("") }
        // OK is blocked only when "other" is chosen and the text is blank; the other reasons need
        // no text.
        DSheet(
            title = "${wt("dlv_mark_failed")} · #${o.id}",
            onClose = { failFor.value = null }, width = 440.dp, primaryLabel = "OK",
            primaryEnabled = key.value != "other" || text.value.isNotBlank(),
            onPrimary = { failDelivery(o, failFor, key, text, scope, busyS, bid, nowS, stateS, selS, period, report) },
        ) {
            // Each key is sent as reason_key and its label is looked up as dlv_reason_<key>.
            val reasons = listOf("no_answer", "refused", "wrong_address", "other").map { it to wt("dlv_reason_$it") }
            DPicker(wt("dlv_need_reason"), reasons, key.value, { key.value = it })
            // Input is cut to 200 characters as it is typed, so the stored value never exceeds
            // that.
            DField(wt("dlv_reason_other"), text.value, { text.value = it.take(200) }, placeholder = wt("dlv_reason_other"))
        }
    }
}

/**
 * Renders one delivery order as a card. The checkbox and the action buttons appear only while the
 * order is not closed. onAction receives the target stage name ("ready", "on_way", "delivered" or
 * "failed"), and the caller decides what request follows.
 */
@Composable
internal fun DlvCard(
    o: DlvOrder,
    selected: Boolean,
    now: LocalDateTime,
    busy: Boolean,
    onToggle: () -> Unit,
    onAction: (String) -> Unit,
) {
    // Any stage not listed, such as cooking, falls back to amber.
    val stageColor = when (o.stage) {
        "failed" -> NQ.red
        "on_way" -> NQ.blue
        "delivered" -> PosColors.statusFg("done")
        "ready" -> NQ.tealDark
        else -> NQ.amberText
    }
    // Minutes since the order was created, never negative.
    val wait = DDate.parseUtc(s(o.o, "created"))?.let { maxOf(0L, Duration.between(it, now).toMinutes()) } ?: 0L
    // The border turns teal when the card is selected, matching the checkbox tint.
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(NQ.white)
            // Stage-coloured stripe along the left edge.
            .drawBehind { drawRect(stageColor, size = Size(4.dp.toPx(), size.height)) }
            .border(1.dp, if (selected) NQ.tealDark else NQ.border, RoundedCornerShape(10.dp)),
    ) {
        // The 13dp start padding keeps the text clear of the 4dp stripe drawn behind the card.
        Column(
            Modifier.fillMaxWidth().padding(start = 13.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Closed orders get no checkbox, so they cannot enter the selection.
                if (!o.closed) {
                    Icon(
                        if (selected) Icons.Outlined.CheckBox else Icons.Outlined.CheckBoxOutlineBlank,
                        null,
                        Modifier.size(18.dp).clickable(onClick = onToggle).pointerHoverIcon(PointerIcon.Hand),
                        tint = if (selected) NQ.tealDark else NQ.faint,
                    )
                }
                Text("#${o.id}", style = inter(13.sp, FontWeight.Bold, NQ.black))
                sn(o.o, "delivery_zone")?.let { PosChip(it, null, NQ.tealDark, NQ.teal50) }
                Spacer(Modifier.weight(1f))
                if (!o.closed) {
                    // The wait turns red once it passes 45 minutes: 45 stays gray and 46 is red.
                    Text(wt("dlv_wait", wait), style = inter(11.5.sp, color = if (wait > 45L) NQ.red else NQ.gray))
                }
            }
            sn(o.o, "deliver_at")?.let {
                // drop(11).take(5) keeps the HH:mm part of an ISO-style timestamp, so "…T18:30:00"
                // shows as 18:30.
                PosChip(wt("ts_by_time", it.drop(11).take(5)), Icons.Outlined.Schedule, NQ.tealDark, NQ.softBlue)
            }
            IconLine(Icons.Outlined.Place, s(o.o, "delivery_address").ifBlank { "—" }, NQ.black, FontWeight.SemiBold)
            // The phone is formatted by AzPhone; when blank it shows a dash, and the guest name
            // follows after a dot when present.
            IconLine(
                Icons.Outlined.Phone,
                AzPhone.pretty(s(o.o, "phone")).ifBlank { "—" } + (sn(o.o, "name")?.let { " · $it" } ?: ""),
                NQ.text2,
            )
            // Only item names are listed, clipped to three lines on long orders.
            Text(
                o.lines.joinToString(", ") { s(it, "name") },
                maxLines = 3,
                style = inter(12.sp, color = NQ.gray),
            )
            val money = moneyAzn(o.total)
            // A voided payment takes priority over paid; the paid label adds the method's
            // translated name only when payment_method is present.
            val payment = when {
                s(o.o, "payment_status") == "void" -> PosLabels.voided(s(o.o, "void_reason"))
                o.paid -> wt("order_payment_paid") +
                    (sn(o.o, "payment_method")?.let { " (${wt("overview_payment_$it")})" } ?: "")
                else -> wt("order_payment_unpaid")
            }
            // Paid totals use the "done" status colour and unpaid totals use orange, so cash still
            // to collect stands out.
            Text(
                "$money · $payment",
                style = inter(12.5.sp, FontWeight.SemiBold, if (o.paid) PosColors.statusFg("done") else NQ.orangeDark),
            )
            sn(o.o, "courier_name")?.let { IconLine(Icons.Outlined.DeliveryDining, it, NQ.tealDark) }
            // The stored failure reason is shown only on failed orders.
            if (o.stage == "failed") {
                sn(o.o, "dlv_reason")?.let { IconLine(Icons.Outlined.Cancel, it, NQ.red) }
            }
            // Buttons follow the stage. A cooking order can become ready. A ready order can go on
            // its way, be delivered directly or fail. An on_way order can be delivered (the
            // primary action) or fail.
            if (!o.closed) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (o.stage == "cooking") {
                        PosSmallButton(wt("dlv_mark_ready"), enabled = !busy) { onAction("ready") }
                    }
                    if (o.stage == "ready") {
                        PosSmallButton(wt("dlv_mark_on_way"), SmallKind.Primary, !busy) { onAction("on_way") }
                    }
                    if (o.stage == "on_way" || o.stage == "ready") {
                        PosSmallButton(
                            wt("dlv_mark_delivered"),
                            if (o.stage == "on_way") SmallKind.Primary else SmallKind.Secondary,
                            !busy,
                        ) { onAction("delivered") }
                        PosSmallButton(wt("dlv_mark_failed"), SmallKind.Danger, !busy) { onAction("failed") }
                    }
                }
            }
        }
    }
}

/**
 * Loads the full order by id, then shows one of four views: pay, QR, discount or open-shift. Each
 * view returns to pay through view.value. onDirect is passed unchanged to PaySheet, and onPaid and
 * onClose let the caller close the flow and refresh its list.
 */
@Composable
internal fun DeliveryPayFlow(
    orderId: String,
    bid: Int,
    onDirect: (OrderId: String, paid: Boolean, consent: Boolean) -> Unit,
    onPaid: () -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Stays null until order-get answers; every edit from PaySheet or DiscountSheet replaces it
    // with the returned Order.
    val order = remember(orderId) { mutableStateOf<Order?>(null) }
    // pay | qr | shift | disc
    val view = remember(orderId) { mutableStateOf("pay") }
    // Holds the part waiting for a shift to be opened; it is set only together with the switch to
    // the shift view.
    val shift = remember(orderId) { mutableStateOf<PendingPart?>(null) }
    // Sifarişi yüklə. PaySheet aşağıda yalnız order != null olduqda çəkilir.
    LaunchedEffect(orderId) {
        // On error the flow toasts and calls onClose, which in DeliveryScreen clears payAsk and
        // reloads the list.
        when (val r = Api.get("panel/order-get", mapOf("id" to orderId))) {
            is ApiResult.Ok -> order.value = Order.of(r.result.obj())
            is ApiResult.Err -> {
                Toast.show(r.message)
                onClose()
            }
        }
    }
    // Nothing is composed until the order has loaded.
    val o = order.value ?: return
    // Unknown view names fall through to PaySheet, the same as "pay".
    when (view.value) {
        "qr" -> PayQrSheet(
            orderId = o.id, onDone = { onPaid() }, onBack = { view.value = "pay" },
        )
        "disc" -> DiscountSheet(
            order = o, onChanged = { order.value = it }, onClose = { view.value = "pay" },
        )
        "shift" -> OpenShiftDialog(
            bid, onOpened = { confirmShiftedPart(scope, shift, view, o, bid, onPaid, order) },
            onDismiss = { shift.value = null; view.value = "pay" },
        )
        else -> PaySheet(
            order = o, bid = bid,
            onOrderChange = { order.value = it },
            onPay = { payFlowPaid(o, bid, onPaid, it) },
            onPickShift = { openShiftView(shift, view, it) },
            onOpenQr = { view.value = "qr" },
            onPaid = { onPaid() },
            onClose = onClose,
            onDiscount = { view.value = "disc" },
            onDirect = onDirect,
        )
    }
}

/**
 * Rounds to one decimal place, e.g. 12.345 → round(123.45) = 123 → 12.3; a missing key gives an em
 * dash.
 */
internal fun JsonObject.minText(k: String): String =
    if (has(k)) numText(Math.round(d(k) * 10) / 10.0) else "\u2014"

/**
 * Top alignment keeps the small icon beside the first line when the text wraps.
 */
@Composable
private fun IconLine(icon: ImageVector, text: String, color: Color, weight: FontWeight = FontWeight.Normal) {
    androidx.compose.foundation.layout.Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        androidx.compose.material3.Icon(
            icon,
            null,
            modifier = Modifier.padding(top = 1.dp).size(14.dp),
            tint = color,
        )
        Text(text, style = inter(12.5.sp, weight, color))
    }
}

/**
 * Open orders of one courier in assignment order: compareBy puts false before true, so orders with
 * an assignedAt come first, sorted by that string, and unassigned-time orders go last in list
 * order.
 */
private fun routeRows(d: JsonObject?, courier: Int): List<DlvOrder> =
    d?.let { os(it, "orders") }.orEmpty().map(::DlvOrder).filter { it.courierEid == courier && !it.closed }
        .sortedWith(compareBy({ it.assignedAt == null }, { it.assignedAt ?: "" }))

/**
 * Name lookup falls back from the courier list to the first row's courier_name, then to a generic
 * label, so a sheet can still be titled after the courier leaves the list.
 */
private fun routeCourierName(d: JsonObject?, courier: Int, rows: List<DlvOrder>): String =
    d?.let { os(it, "couriers") }.orEmpty().firstOrNull { i(it, "id") == courier }?.let { s(it, "name") }
        ?: rows.firstOrNull()?.let { it.o?.let { o -> s(o, "courier_name") } }
        ?: wt("dlv_no_courier_name")

/** Marşrut vərəqi: seçilmiş kuryerin açıq sifarişləri sıra ilə və hər dayanacaqda
 *  yığılacaq məbləğ (cəm − əvvəlcədən ödənilmiş). */
internal suspend fun routeSheetToPrinter(d: JsonObject?, courier: Int, ctx: Ctx): String? {
    // Returns a message for the caller to show: the pick-courier prompt, a no-printer notice or a
    // printed notice; a print result that is not ok returns null.
    if (courier == 0) return wt("dlv_pick_courier")
    val rows = routeRows(d, courier)
    val name = routeCourierName(d, courier, rows)
    val hm = DateTimeFormatter.ofPattern("HH:mm")
    var collect = 0.0
    val stops = rows.mapIndexed { i, o ->
        val due = if (o.paid) 0.0 else (o.total - o.prepaid).coerceAtLeast(0.0)
        collect += due
        val t = DDate.parseUtc(s(o.o, "created"))?.format(hm) ?: ""
        // A guest name equal to the delivery order-type label is left off the line.
        val ch = sn(o.o, "name")?.takeIf { it != wt("order_type_delivery") }?.let { " · $it" } ?: ""
        val zone = sn(o.o, "delivery_zone")?.let { " · $it" } ?: ""
        val head = "${i + 1}. #${o.id} · $t$zone"
        val addr = s(o.o, "delivery_address").ifBlank { "—" }
        val tail = s(o.o, "phone") + ch
        val lines = o.lines.joinToString(", ") { sheetLineLabel(it) }
        val money = "${wt("order_total_label")}: ${moneyAzn(o.total)} · " +
            if (o.paid) wt("dlv_rs_paid") else "${wt("dlv_rs_collect")}: ${moneyAzn(due)}"
        ReceiptRenderer.RouteStop(head, addr, tail, lines, money, "${wt("dlv_rs_sign")}: ____________")
    }
    val nowS = LocalDateTime.now(DDate.BAKU).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
    val printers = PosPrint.receiptPrinters("delivery")
    if (printers.isEmpty()) return tr("precheck_no_printer")
    // The image is rendered once per printer from that printer's config, so each printer gets a
    // layout sized to its own paper width.
    val r = PrintService.printBitmapToAll(printers, "route") { p ->
        routeSheetImage(name, ctx, nowS, rows, stops, collect, p)
    }
    return if (r.ok) tr("desk_live_printed") else null
}

/**
 * Builds one item of the HTML sheet. The name falls back from name_az to name to product_id, the
 * quantity defaults to 1 in bold, and any non-empty sub-item names follow in italics. Every text
 * piece is escaped before it is inserted.
 */
private fun routeSheetLine(esc: (String) -> String, it: JsonObject): CharSequence {
    val o = StringBuilder()
    val name = s(it, "name_az").ifEmpty {
        s(it, "name").ifEmpty { s(it, "product_id") }
    }
    o.append("+")
    o.append(esc(name))
    o.append(" <b>\u00d7")
    o.append(esc(s(it, "qty").ifEmpty { "1" }))
    o.append("</b>")
    val subs = os(it, "sub_items")
        .map { sub -> s(sub, "name_az").ifEmpty { s(sub, "name") } }
        .filter { it.isNotEmpty() }
    if (subs.isNotEmpty()) o.append(" <i>(").append(subs.joinToString(", ") { esc(it) }).append(")</i>")
    return o.toString()
}

// Printable HTML route sheet for one courier's orders, with the cash to collect and signature lines.
internal fun routeSheet(d: JsonObject, courier: Int, ctx: Ctx, narrow: Boolean) {
    // Without a picked courier only a toast is shown and no page is built.
    if (courier == 0) { Toast.show(wt("dlv_pick_courier")); return }
    val esc = PosPrint::esc
    val rows = routeRows(d, courier)
    val name = routeCourierName(d, courier, rows)
    var collect = 0.0
    val rows2 = StringBuilder()
    val fmt = DateTimeFormatter.ofPattern("HH:mm")
    rows.forEachIndexed { i, o ->
        val due = if (o.paid) 0.0 else Math.max(0.0, o.total - o.prepaid)
        collect += due
        val items = o.lines.joinToString(", ") { routeSheetLine(esc, it) }
        val created = DDate.parseUtc(s(o.o, "created"))?.format(fmt) ?: ""
        // Guest name is escaped and hidden when it equals the delivery order-type label, as in the
        // printer version.
        val guest = sn(o.o, "name")?.takeIf { it != wt("order_type_delivery") }
            ?.let { " · " + esc(it) } ?: ""
        val zone = sn(o.o, "delivery_zone")?.let { " · <b>" + esc(it) + "</b>" } ?: ""
        rows2.append("<div class=o><div class=h><b>").append(i + 1).append(". #").append(esc(o.id))
            .append("</b> · ").append(created).append(zone).append("</div>")
            .append("<div class=a>").append(esc(s(o.o, "delivery_address"))).append("</div>")
            .append("<div>").append(esc(s(o.o, "phone"))).append(guest).append("</div>")
            .append("<div class=i>").append(items).append("</div>")
            .append("<div class=m>").append(esc(wt("order_total_label"))).append(": ")
            .append(moneyAzn(o.total)).append(" · ")
            .append(if (o.paid) "<b>" + esc(wt("dlv_rs_paid")) + "</b>"
                else "<b>" + esc(wt("dlv_rs_collect")) + ": " + moneyAzn(due) + "</b>")
            .append("</div>")
            .append("<div class=s>").append(esc(wt("dlv_rs_sign"))).append(": ____________</div></div>")
    }
    val now = LocalDateTime.now(DDate.BAKU).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
    // Narrow mode fits 72mm receipt paper, with no margin and smaller fonts; otherwise page
    // margins and a 20px heading are used.
    val fontpx = if (narrow) "15px" else "20px"
    val margin = if (narrow) "margin:0;width:72mm;font-size:12px" else "margin:20px;font-size:14px"
    // Each stop is an .o block with page-break-inside:avoid, so a stop is not split across printed
    // pages; the total and both signature lines close the page.
    val page = "<html><head><meta charset=\"utf-8\"><title>" + esc(wt("dlv_route_sheet")) + "</title><style>\n" +
        "body{font-family:Segoe UI,Arial,sans-serif;" + margin + ";color:#111}\n" +
        "h1{font-size:" + fontpx + ";margin:0 0 4px}.sub{color:#555;margin-bottom:10px}\n" +
        ".o{border-top:1px dashed #999;padding:8px 0;page-break-inside:avoid}" +
        ".a{font-size:1.1em;font-weight:bold;margin:3px 0}.i{color:#333;margin:3px 0}" +
        ".m{margin-top:3px}.s{color:#777;margin-top:6px}\n" +
        ".t{border-top:2px solid #111;margin-top:10px;padding-top:6px;font-size:1.15em}\n" +
        "</style></head><body>\n<h1>" + esc(wt("dlv_route_sheet")) + " — " + esc(name) + "</h1>\n" +
        "<div class=sub>" + esc(ctx.session.branchName) + " · " + now + " · " +
        rows.size + " " + esc(wt("dlv_rs_orders")) + "</div>\n" +
        (if (rows2.isEmpty()) "<p>" + esc(wt("dlv_rs_empty")) + "</p>" else rows2.toString()) + "\n" +
        "<div class=t>" + esc(wt("dlv_rs_total_collect")) + ": <b>" + moneyAzn(collect) + "</b></div>\n" +
        "<p class=s>" + esc(wt("dlv_rs_courier_sign")) + ": ____________ &nbsp; " +
        esc(wt("dlv_rs_dispatcher_sign")) + ": ____________</p>\n</body></html>"
    // The courier id goes into the page name passed to PosPrint.html.
    PosPrint.html(page, "route-$courier")
}

// Reloads the delivery list; keeps only the selections whose orders are still open.
// A failed reload only shows a toast when data is already on screen.
internal suspend fun deliveryScreenLoad(
    bid: Int,
    now: MutableState<LocalDateTime>,
    state: MutableState<Loadable<JsonObject>>,
    sel: MutableState<Set<String>>,
) {
    val r = Api.get("panel/delivery-list", mapOf("branch_id" to bid))
    // The timestamp moves forward before the result is checked, so it advances even when the load
    // fails.
    now.value = LocalDateTime.now(DDate.BAKU)
    when (r) {
        is ApiResult.Ok -> {
            val d = obj(r.result)
            state.value = Loadable.Loaded(d)
            // Intersecting with the open ids drops any selected order that has since closed or
            // vanished, e.g. one delivered from another screen.
            val open = os(d, "orders").map { DlvOrder(it) }.filter { !it.closed }.map { it.id }.toSet()
            sel.value = sel.value intersect open
        }
        is ApiResult.Err -> {
            if (state.value is Loadable.Loaded) Toast.show(r.message)
            else state.value = Loadable.Failed(r.message)
        }
    }
}

/** Courier report for the selected period. */
internal suspend fun loadReport(bid: Int, period: MutableState<DPeriod>, report: MutableState<JsonObject?>) {
    // Period bounds are sent as from and to strings; on error only a toast is shown and the
    // previous report stays on screen.
    val r = Api.get(
        "panel/delivery-report",
        mapOf("branch_id" to bid, "from" to period.value.fromString, "to" to period.value.toString),
    )
    when (r) { is ApiResult.Ok -> report.value = obj(r.result); is ApiResult.Err -> Toast.show(r.message) }
}

/** Update an order's delivery status, then reload the order list and the courier report.
 *  A paid delivery also goes through the fiscal step and, if asked, prints a receipt. */
internal fun setStatus(scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>,
    bid: Int, now: MutableState<java.time.LocalDateTime>, state: MutableState<Loadable<JsonObject>>,
    sel: MutableState<Set<String>>, period: MutableState<DPeriod>, report: MutableState<JsonObject?>,
    o: DlvOrder, data: Map<String, String>, fiscalPrint: Boolean = false, printReceipt: Boolean = false,
) {
    // A second status change while one is in flight returns silently, without a toast.
    if (busy.value) return; busy.value = true
    scope.launch {
        val r = Api.post("panel/delivery-status", mapOf("id" to o.id) + data)
        // busy clears before the fiscal step, printing and reloads, so the buttons re-enable while
        // those still run.
        busy.value = false
        if (r is ApiResult.Err) { Toast.show(r.message); return@launch }
        Toast.show(wt("dlv_status_saved"))
        // The fiscal step and receipt run only for a delivered status sent with pay_method;
        // payDelivered omits it, so its path skips them.
        if (data["status"] == "delivered" && data["pay_method"] != null) {
            PosFiscal.afterPaid(o.id, bid, fiscalPrint)
            if (printReceipt) printReceiptNow(o.id, "delivery")
        }
        // The list reloads first and then the report, sequentially in the same coroutine.
        deliveryScreenLoad(bid, now, state, sel); loadReport(bid, period, report)
    }
}

/** Assign (cid > 0) / unassign (cid == 0) the selected orders
 *  as one bulk action. */
internal fun assign(
    scope: kotlinx.coroutines.CoroutineScope, sel: MutableState<Set<String>>,
    busy: MutableState<Boolean>, bid: Int, now: MutableState<LocalDateTime>,
    state: MutableState<Loadable<JsonObject>>, cid: Int,
) {
    // An empty selection does nothing, and busy is not set.
    if (sel.value.isEmpty()) return
    busy.value = true
    scope.launch {
        val r = Api.post(
            "panel/delivery-assign",
            mapOf("ids" to sel.value.sorted().joinToString(","), "courier_eid" to if (cid == 0) "" else cid.toString()),
        )
        // The selection clears only on success, so a failed assign can be retried with the same
        // orders.
        when (r) { is ApiResult.Ok -> sel.value = emptySet(); is ApiResult.Err -> Toast.show(r.message) }
        // The list reloads after either outcome, and the reload trims any remaining selection to
        // open orders.
        busy.value = false; deliveryScreenLoad(bid, now, state, sel)
    }
}

/** Pay dialog: closes it and marks the order delivered, paid with the chosen method. */
internal fun payWithMethod(
    o: DlvOrder, payAsk: MutableState<DlvOrder?>, scope: CoroutineScope, busy: MutableState<Boolean>,
    bid: Int, now: MutableState<LocalDateTime>, state: MutableState<Loadable<JsonObject>>,
    sel: MutableState<Set<String>>, period: MutableState<DPeriod>, report: MutableState<JsonObject?>,
    method: String, pr: Boolean, fp: Boolean,
) {
    // The dialog closes before the request starts, so the card's busy state shows progress instead
    // of the sheet.
    payAsk.value = null
    setStatus(scope, busy, bid, now, state, sel, period, report, o, mapOf("status" to "delivered", "pay_method" to method), fiscalPrint = fp, printReceipt = pr)
}

/** Pay dialog: closes it and marks the order delivered without a pay_method. */
internal fun payDelivered(o: DlvOrder, payAsk: MutableState<DlvOrder?>, scope: CoroutineScope, busy: MutableState<Boolean>, bid: Int, now: MutableState<LocalDateTime>, state: MutableState<Loadable<JsonObject>>, sel: MutableState<Set<String>>, period: MutableState<DPeriod>, report: MutableState<JsonObject?>) {
    payAsk.value = null
    setStatus(scope, busy, bid, now, state, sel, period, report, o, mapOf("status" to "delivered"))
}

/** Pay dialog: closes it and reloads the order list. */
internal fun payAndLoad(
    scope: CoroutineScope, payAsk: MutableState<DlvOrder?>, bid: Int,
    now: MutableState<LocalDateTime>, state: MutableState<Loadable<JsonObject>>,
    sel: MutableState<Set<String>>,
) {
    payAsk.value = null
    scope.launch { deliveryScreenLoad(bid, now, state, sel) }
}

/** Confirm a failure reason on the order → status failed, with the reason key and the
 *  trimmed reason text. */
internal fun failDelivery(o: DlvOrder, failFor: MutableState<DlvOrder?>, key: MutableState<String>, text: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, bid: Int, now: MutableState<LocalDateTime>, state: MutableState<Loadable<JsonObject>>, sel: MutableState<Set<String>>, period: MutableState<DPeriod>, report: MutableState<JsonObject?>) {
    failFor.value = null
    // The reason text is trimmed and always sent, as an empty string for reasons other than
    // "other" when nothing was typed.
    setStatus(scope, busy, bid, now, state, sel, period, report, o, mapOf("status" to "failed", "reason_key" to key.value, "reason" to text.value.trim()))
}

/**
 * Runs the fiscal step for the order, then tells the caller the payment is finished.
 */
internal fun deliveryPayFlowPaidNow(o: Order, bid: Int, onPaid: () -> Unit, fiscalPrint: Boolean) {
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
    // With no pending part nothing happens and the view stays where it is.
    val p = shiftState.value ?: return
    shiftState.value = null
    viewState.value = "pay"
    // The view has already switched back to pay when the part is settled in the pay flow's
    // coroutine scope.
    scope.launch {
        PosDeliveryDeliveryPayFlowClosure6x1x1(p, o, bid, onPaid, orderState)(this)
    }
}

/**
 * PaySheet's onPay passes only the fiscal-print flag; the order and branch come from this flow.
 */
private fun payFlowPaid(o: Order, bid: Int, onPaid: () -> Unit, fp: Boolean) {
    deliveryPayFlowPaidNow(o, bid, onPaid, fp)
}

/**
 * The part is stored before the view switch, so the shift dialog's onOpened finds it in
 * shiftState.
 */
private fun openShiftView(shiftState: MutableState<PendingPart?>, viewState: MutableState<String>, p: PendingPart) {
    shiftState.value = p
    viewState.value = "shift"
}

/** Draws a 3dp-wide stripe in the stage colour along the card's left edge. */
private fun DrawScope.drawStageStripe(stageColor: Color) {
    drawRect(stageColor, size = Size(3.dp.toPx(), size.height))
}

/**
 * Formats an item as quantity then title, e.g. qty 2, title "Plov" → "2× Plov".
 */
private fun dlvCardItemLine(it: JsonObject): CharSequence =
    "${i(it, "qty")}× ${s(it, "title")}"

/**
 * Zone text as a sort key; orders without a zone give whatever s returns for a missing key.
 */
private fun deliveryZoneKey(it: DlvOrder): Comparable<*> = s(it.o, "delivery_zone")

/**
 * Numeric sort key for ids; ids that do not parse as Int sort as 0.
 */
private fun orderIdSortKey(it: DlvOrder): Comparable<*> = it.id.toIntOrNull() ?: 0

/**
 * Printer sheet item label in the same quantity-then-title form, e.g. qty 3, title "Ayran" → "3×
 * Ayran".
 */
private fun sheetLineLabel(it: JsonObject): CharSequence =
    "${i(it, "qty")}× ${s(it, "title")}"

/**
 * Lays out the bitmap route sheet for the printer's paper width in millimetres, with the same
 * title, subtitle, empty text, total line and signature lines as the HTML page.
 */
private fun routeSheetImage(name: String, ctx: Ctx, nowS: String, rows: List<DlvOrder>, stops: List<ReceiptRenderer.RouteStop>, collect: Double, config: PrinterConfig): BufferedImage =
    ReceiptRenderer.routeSheet(
        config.paperMm,
        "${wt("dlv_route_sheet")} — $name",
        "${ctx.session.branchName} · $nowS · ${rows.size} ${wt("dlv_rs_orders")}",
        stops,
        wt("dlv_rs_empty"),
        "${wt("dlv_rs_total_collect")}: ${moneyAzn(collect)}",
        listOf(
            "${wt("dlv_rs_courier_sign")}: ____________",
            "${wt("dlv_rs_dispatcher_sign")}: ____________",
        ),
    )
