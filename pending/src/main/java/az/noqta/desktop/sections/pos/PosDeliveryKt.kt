package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.moneyAzn
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private fun routeSheetLine(esc: (String) -> String, it: JsonObject): CharSequence {
    val o = StringBuilder()
    // The name falls back to name, then product_id, so a line is never blank when an id exists.
    val name = s(it, "name_az").ifEmpty {
        s(it, "name").ifEmpty { s(it, "product_id") }
    }
    o.append("+")
    o.append(esc(name))
    o.append(" <b>\u00d7")
    // A missing quantity prints as 1.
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
    // Courier 0 means none is picked, so no sheet is built.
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
        // An unparseable creation time prints as an empty string.
        val created = DDate.parseUtc(s(o.o, "created"))?.format(fmt) ?: ""
        // The guest name is left out when it just equals the delivery order-type label.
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
    val fontpx = if (narrow) "15px" else "20px"
    // The narrow layout fixes the page at 72mm with no margin.
    val margin = if (narrow) "margin:0;width:72mm;font-size:12px" else "margin:20px;font-size:14px"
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
    PosPrint.html(page, "route-$courier")
}

// Reloads the delivery list; keeps only the selections whose orders are still open.
// A failed reload only shows a toast when data is already on screen.
internal suspend fun loadDeliveryBoard(
    bid: Int,
    now: MutableState<LocalDateTime>,
    state: MutableState<Loadable<JsonObject>>,
    sel: MutableState<Set<String>>,
) {
    val r = Api.get("panel/delivery-list", mapOf("branch_id" to bid))
    // The clock is updated before the result is checked, so it advances even when the reload
    // fails.
    now.value = LocalDateTime.now(DDate.BAKU)
    when (r) {
        is ApiResult.Ok -> {
            val d = obj(r.result)
            state.value = Loadable.Loaded(d)
            val open = os(d, "orders").map { DlvOrder(it) }.filter { !it.closed }.map { it.id }.toSet()
            // Dropping ids that are no longer open keeps bulk actions from touching closed or
            // vanished orders.
            sel.value = sel.value intersect open
        }
        is ApiResult.Err -> {
            // Data already shown stays on screen and only a toast reports the error; the failed
            // state is used only when nothing has loaded yet.
            if (state.value is Loadable.Loaded) Toast.show(r.message)
            else state.value = Loadable.Failed(r.message)
        }
    }
}
