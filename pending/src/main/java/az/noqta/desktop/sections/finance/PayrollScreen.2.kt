/*
 * Shows payroll orders as a grid under three KPIs and lets the user hand an order's check over
 * between the waiter and the restaurant. OrdersTable splits the incoming orders into a visible
 * list and a joined list, renders each row's columns and remembers which order is being joined.
 * JoinDialog previews the split locally, posts the join, shows the server's figures and reports
 * the result upward through onJoin. SplitTile draws one side of that preview. Data flows one way:
 * the parent supplies orders, a successful join is reported back, and the grid changes its rows
 * only when a new orders list arrives.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.FlipToFront
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject
import java.util.Locale
import kotlinx.coroutines.launch

// The order grid with paid/pending KPIs over the joined orders.
@Composable
private fun OrdersTable(
    orders: List<JsonObject>,
    onJoin: (JsonObject, JsonObject) -> Unit,
) {
    // Only one id is kept, so pressing undo on a second paid row brings the first one back into
    // the grid.
    var dismissed by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(orders) { dismissed = null }
    // joining holds the row whose hand-off button was pressed, and the JoinDialog below is shown
    // while it is non-null.
    var joining by remember { mutableStateOf<JsonObject?>(null) }
    // An order leaves the grid once it has a positive split_id or was dismissed by the "handed
    // undo" button; dismissed resets to null whenever the orders list changes.
    val visible = orders.filterNot { (it.i("split_id") > 0) || it.i("id") == dismissed }
    // Joined keeps orders without a split, plus the dismissed one even if it has a split, so KPIs
    // count it as joined; an order that is both split and not dismissed is excluded.
    val joined = orders.filterNot { (it.i("split_id") > 0) && it.i("id") != dismissed }

    // Example: A has split 0, B has split 5, and C has split 0 and is dismissed. visible holds
    // only A, while joined holds A and C, so the KPIs sum A and C but the grid shows A alone.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) {
                // The paid and pending totals are summed as doubles over joined, not over the
                // visible rows.
                Kpi(wt("pr_kpi_joined_paid"), "₼", finMoney(joined.sumOf { it.d("paid") }), NQ.Green, right = true)
            }
            Box(Modifier.weight(1f)) {
                Kpi(wt("pr_kpi_joined_pending"), "₼", finMoney(joined.sumOf { it.d("pending") }), NQ.Red, right = true)
            }
            Box(Modifier.weight(1f)) {
                // The order count is joined.size, so it can differ from the number of rows in the
                // grid.
                Kpi(wt("pr_orders"), null, joined.size.toString(), NQ.TextMuted)
            }
        }
        VsDivider()
        // Cases are matched by column index, so they must stay in the same order as orderCols.
        // Some cases return text, while others emit composables and return Unit.
        FinTable(orderCols, visible, dense = true, scrollable = true, empty = null) { row, col, _, _ ->
            when (col) {
                0 -> row.s("kod")
                1 -> row.s("ekip")
                2 -> row.s("masa").ifEmpty { "—" }
                3 -> finMoney(row.d("total"))
                4 -> dash(row.d("tip"), false)
                5 -> dash(row.d("tax"), false)
                6 -> {
                    // Owner pay is shown net of tax; the check mark appears only for a flagged row
                    // whose net is not negative.
                    val ownerNet = row.d("owner_pay") - row.d("tax")
                    // Example: owner_pay 20 and tax 3 give a net of 17, and with warit true the
                    // cell gets CircleCheck appended after the dashed value.
                    dash(ownerNet, false) + if (row.b("warit") && ownerNet >= 0) " ${CircleCheck}" else ""
                }
                // The restaurant share has an RB prefix and is shown gross, while owner pay in
                // column 6 is net of tax.
                7 -> "RB ${finMoney(row.d("restaurant_pay"))}"
                // Blank waiter names and tables show a dash instead of an empty cell.
                8 -> FinText(row.s("waiter_name").ifEmpty { "—" }, center = true)
                9 -> if (row.b("commission_include_tip")) {
                    Icon(Icons.Outlined.Check, null, Modifier.size(14.dp), tint = NQ.Green)
                } else "—"
                10 -> {
                    // Split.of derives the state list from the row. Each pair is a badge level and
                    // a translation key, drawn as a stacked column of badges.
                    val subs = Split.of(row).states
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { subs.forEach { (lvl, key) -> Badge(lvl, wt(key)) } }
                }
                // Status picks the cell content. Unsettled and settled rows offer the hand-off
                // button only when needs_joining is set, paid rows offer the undo that writes
                // dismissed, and an unknown status shows a dash.
                11 -> when (row.s("status")) {
                    "unsettled" -> {
                        Badge("red", wt("pr_unsettled"))
                        if (row.b("needs_joining")) {
                            DButton(wt("pr_handoff"), Icons.Outlined.FlipToFront, BtnKind.Primary,
                                onClick = { joining = row })
                        }
                    }
                    "settled" -> Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Badge("green", wt("pr_settled"))
                        if (row.b("needs_joining")) {
                            DButton(wt("pr_handoff"), Icons.Outlined.FlipToFront, BtnKind.Primary,
                                onClick = { joining = row })
                        }
                    }
                    "pending" -> tr("pr_pending", "kf_na" to row.s("ekip"), "amount" to money2(row.d("total")))
                    "paid" -> Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Badge("green", wt("pr_paid"))
                        // The row disappears at once, because visible is recomputed from dismissed
                        // on the next recomposition.
                        DButton(wt("pr_handed_undo"), onClick = { dismissed = row.i("id") })
                    }
                    "clean" -> tr("pr_t_clean", "kf_na" to row.s("ekip"))
                    else -> "—"
                }
                12 -> fmtDateShort(row.s("shift_date"))
                else -> ""
            }
        }
    }
    // Copied into a local so the dialog callbacks keep this order even after joining is reset.
    val target = joining
    // The dialog's onDone is a suspend lambda, so onJoin runs in the dialog's coroutine after a
    // successful post. joining is not cleared there, so the dialog stays open to show the result
    // until onClose.
    if (target != null) {
        JoinDialog(
            order = target,
            onClose = { joining = null },
            onDone = {
                onJoin(target, it)
            },
        )
    }
}

// The waiter hands over the table's whole check.
@Composable
private fun JoinDialog(order: JsonObject, onClose: () -> Unit, onDone: suspend (JsonObject) -> Unit) {
    // result stays null until the join post succeeds, and it switches both the footer and the body
    // from the preview to the settled view.
    var result by remember { mutableStateOf<JsonObject?>(null) }
    var posting by remember { mutableStateOf(false) }
    // Posts run on the dialog's own scope, so closing the dialog during a post cancels that
    // coroutine.
    val scope = rememberCoroutineScope()
    Dialog(
        title = wt("pr_handoff") + " — " + order.s("kod") + " · masa " + order.s("masa"),
        onClose = onClose,
        width = 440.dp,
        footer = {
            DButton(wt("pr_cancel"), onClick = onClose)
            Spacer(Modifier.width(10.dp))
            val done = result
            if (done == null) {
                // The button is disabled while a post runs so one click cannot send the join
                // twice.
                DButton(wt("pr_handoff_confirm"), Icons.Outlined.FlipToFront, BtnKind.Primary, enabled = !posting, onClick = {
                    scope.launch {
                        // also runs on the Result whether the post succeeded or failed, so posting
                        // is reset in both cases. onSuccess runs first, so posting is still true
                        // while onDone suspends.
                        posting = true
                        // A failed post is swallowed by runCatching: onDone is not called and the
                        // dialog stays open for another try.
                        runCatching { Api.post<JsonObject>("/finance/${order.i("id")}/join") }
                            .onSuccess {
                                // result is set before onDone, so the dialog switches to the
                                // settled view even while the parent's onJoin is still running.
                                result = it
                                onDone(it)
                            }
                            .also { posting = false }
                    }
                })
            } else {
                // Once a result exists the confirm button turns into OK, which prints the hand
                // sheet and then closes.
                DButton(wt("pr_ok"), Icons.Outlined.Print, BtnKind.Primary, onClick = {
                    handSheet(done, null, false)
                    onClose()
                })
            }
        },
    ) {
        val done = result
        // Before confirming, the split is computed locally from the order; afterwards the server's
        // returned figures are shown instead.
        if (done == null) {
            // The preview takes total, serverPay, restPay and inclTip from Split.of on the unsaved
            // order, and reads the percentages straight from the row.
            val o = order
            val s = Split.of(o)
            val rb = wt("pr_restaurant").uppercase()
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                FinText(tr("pr_join_note", "total" to money2(s.total), "waiter" to o.s("waiter"), "unit" to o.s("ekip")))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.weight(1f)) {
                        // A blank waiter name falls back to the generic full-waiter label. The
                        // waiter tile's tip note follows s.inclTip, while the restaurant tile
                        // always passes false.
                        SplitTile(o.s("waiter").ifEmpty { wt("pr_waiter_full") }, s.serverPay,
                            o.i("waiter_pct").toString() + "%", NQ.PrChart6, s.inclTip)
                    }
                    // The restaurant share is recomputed as 100 minus the integer waiter_pct, so a
                    // fractional percentage is truncated here while Split uses the exact value.
                    Box(Modifier.weight(1f)) { SplitTile(rb, s.restPay, "${100 - o.i("waiter_pct")}%", NQ.Amber, false) }
                }
                Text(wt("pr_join_warn"), color = NQ.TextMuted, fontSize = 10.sp)
            }
        } else {
            val t = done
            // Falls back to the unit name when the returned waiter name is blank.
            val server = t.s("waiter").ifEmpty { t.s("ekip") }
            val rb = wt("pr_restaurant").uppercase()
            // Both sides are shown net of their own tax.
            val serverNet = t.d("waiter_pay") - t.d("waiter_tax")
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                // The big KPI shows the gross total, with masa and kod as its caption.
                BigKpi(wt("pr_settled"), "${t.s("masa")} — ${t.s("kod")}", money2(t.d("total")) + " ₼")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.weight(1f)) {
                        // The waiter tile shows net pay, with the restaurant's gross pay as its
                        // subline; for example, waiter_pay 40, waiter_tax 4 and restaurant_pay 60
                        // show a net of 36 above RB 60.
                        Kpi(
                            server,
                            "₼",
                            money2(serverNet) + " ₼",
                            NQ.PrChart6,
                            sub = "RB ${money2(t.d("restaurant_pay"))}",
                            subColor = NQ.Amber,
                            right = true,
                        )
                    }
                    Box(Modifier.weight(1f)) {
                        // At 100% the waiter keeps everything, so the restaurant tile is replaced
                        // by an empty spacer to keep the two-column layout.
                        if (t.i("waiter_pct") < 100) {
                            // The restaurant figure is net of restaurant_tax, and its percentage
                            // comes from the server's restaurant_pct, not from 100 minus
                            // waiter_pct as in the preview.
                            Kpi(
                                rb,
                                "₼",
                                money2(t.d("restaurant_pay") - t.d("restaurant_tax")),
                                NQ.Amber,
                                sub = t.i("restaurant_pct").toString() + "%",
                                right = true,
                            )
                        } else Spacer(Modifier)
                    }
                }
                // This prints the check from the returned object, apart from the hand sheet that
                // the OK button prints.
                DButton(wt("pr_print_check"), Icons.Outlined.Print, BtnKind.Ghost, onClick = { printHandoverCheck(t) })
            }
        }
    }
}

// One side of the hand-over.
@Composable
private fun SplitTile(label: String, amount: Double, pct: String, color: Color, tipSide: Boolean) {
    // The tile stacks three lines: the label with its percentage, the amount in the given color,
    // and a tip note chosen by tipSide. It fills its parent's width, so two tiles share a row
    // through their Box weights.
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, NQ.Border, AppShape)
            .background(NQ.SurfaceAlt.copy(alpha = 0.4f))
            .padding(10.dp),
    ) {
        // One line with an ellipsis keeps a long waiter name from wrapping the header.
        Text(
            label + " · " + pct,
            color = NQ.TextMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The monospaced font keeps digits aligned, and with maxLines 1 and no overflow set, a
        // long amount is clipped.
        Text("${money2(amount)} ₼",
            color = color,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Mono,
            maxLines = 1)
        Text(wt(if (tipSide) "pr_with_tip" else "pr_net_tip"), color = NQ.TextMuted, fontSize = 9.sp)
    }
}
