package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.staff.printing.PrintService
import az.noqta.desktop.staff.printing.ReceiptRenderer
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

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
 * Orders that have an assignment time come first, oldest first, and unassigned ones go last. The
 * time is compared as a string, so it must sort in time order.
 */
private fun routeRows(d: JsonObject?, courier: Int): List<DlvOrder> =
    os(d, "orders").map(::DlvOrder).filter { it.courierEid == courier && !it.closed }
        .sortedWith(compareBy({ it.assignedAt == null }, { it.assignedAt ?: "" }))

/**
 * The name comes from the couriers list first, then from the first order's courier_name, and
 * finally from a placeholder label.
 */
private fun routeCourierName(d: JsonObject?, courier: Int, rows: List<DlvOrder>): String =
    os(d, "couriers").firstOrNull { i(it, "id") == courier }?.let { s(it, "name") }
        ?: rows.firstOrNull()?.let { it.o?.let { o -> s(o, "courier_name") } }
        ?: wt("dlv_no_courier_name")

/** Marşrut vərəqi: seçilmiş kuryerin açıq sifarişləri sıra ilə və hər dayanacaqda
 *  yığılacaq məbləğ (cəm − əvvəlcədən ödənilmiş). */
internal suspend fun routeSheetToPrinter(d: JsonObject?, courier: Int, ctx: Ctx): String? {
    // A courier value of 0 means no courier is selected, so this returns a prompt instead of
    // printing.
    if (courier == 0) return wt("dlv_pick_courier")
    val rows = routeRows(d, courier)
    val name = routeCourierName(d, courier, rows)
    val hm = DateTimeFormatter.ofPattern("HH:mm")
    var collect = 0.0
    val stops = rows.mapIndexed { i, o ->
        val due = if (o.paid) 0.0 else (o.total - o.prepaid).coerceAtLeast(0.0)
        // The running total depends on mapIndexed running right away, in the same order as the
        // stops.
        collect += due
        val t = DDate.parseUtc(s(o.o, "created"))?.format(hm) ?: ""
        // The name is shown only when it differs from the delivery order-type label.
        val ch = sn(o.o, "name")?.takeIf { it != wt("order_type_delivery") }?.let { " · $it" } ?: ""
        val zone = sn(o.o, "delivery_zone")?.let { " · $it" } ?: ""
        val head = "${i + 1}. #${o.id} · $t$zone"
        val addr = s(o.o, "delivery_address").ifBlank { "—" }
        val tail = s(o.o, "phone") + ch
        val lines = o.lines.joinToString(", ") { routeLineText(it) }
        val money = "${wt("order_total_label")}: ${moneyAzn(o.total)} · " +
            if (o.paid) wt("dlv_rs_paid") else "${wt("dlv_rs_collect")}: ${moneyAzn(due)}"
        ReceiptRenderer.RouteStop(head, addr, tail, lines, money, "${wt("dlv_rs_sign")}: ____________")
    }
    // The print time uses Baku time, not the machine's time zone.
    val nowS = LocalDateTime.now(DDate.BAKU).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
    val printers = PosPrint.receiptPrinters("delivery")
    if (printers.isEmpty()) return tr("precheck_no_printer")
    val r = PrintService.printBitmapToAll(printers, "route") { p ->
        routeSheetPage(name, ctx, nowS, rows, stops, collect, p)
    }
    // Returns null when printing fails. Precondition failures return a message string instead.
    return if (r.ok) tr("desk_live_printed") else null
}
