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

// ── order grid ─────────────────────────────────────────────────────────────

private val orderCols = listOf(
    Triple("#", 45.dp, false),
    Triple("ekip", 150.dp, false),
    Triple("wt_table", 80.dp, false),
    Triple("pr_total", 85.dp, true),
    Triple("pr_tip", 60.dp, true),
    Triple("ft_tax", 45.dp, true),
    Triple("pr_owner_pay", 80.dp, true),
    Triple("pr_restaurant", 80.dp, true),
    Triple("pr_waiter", 130.dp, false),
    Triple("pr_join", 55.dp, true),
    Triple("pr_receivable", 130.dp, false),
    Triple("status", 160.dp, false),
    Triple("shift_date", 90.dp, false),
)

// The split of one order between the waiter and the restaurant.
private class Split(
    val total: Double,
    val tip: Double,
    val fullBase: Double,
    val serverPay: Double,
    val restPay: Double,
    val inclTip: Boolean,
) {
    // The receivable protocol states shown once a waiter confirmed settlement.
    val states get() = when {
        // A non-positive base means nothing is shared, checked before the ratios below so a zero
        // base never reads as "none" or "full".
        fullBase <= 0 -> listOf("green" to "pr_r_zero")
        // The 0.01 margins absorb floating rounding; e.g. base 50.00 and restPay 49.995 count as
        // the restaurant taking the whole base.
        restPay >= fullBase - 0.01 -> listOf("green" to "pr_r_none")
        // restPay at or under one cent means the restaurant took nothing of a positive base.
        restPay <= 0.01 -> listOf("red" to "pr_r_full")
        else -> listOf("green" to "pr_r_full", "amber" to "pr_r_partial")
    }

    companion object {
        fun of(o: JsonObject): Split {
            val total = o.d("total")
            val tip = o.d("tip")
            val waiterPct = o.d("waiter_pct")
            // waiter_pct is on a 0–100 scale; with 30 the restaurant keeps 70.
            val restaurantPct = 100 - waiterPct
            val withTip = o.b("commission_include_tip")
            // When the tip is included in commission, the whole total is the base; otherwise the
            // tip is taken out. E.g. total 100, tip 10, no tip inclusion: base 90.
            val restBase = total - (if (withTip) 0.0 else tip)
            // serverPay uses the total, not the base, and adds the tip only when it is included.
            // Example: total 100, tip 10, 30%, tip included gives serverPay 40 and restPay 70;
            // without it serverPay 30 and restPay 63.
            return Split(
                total = total,
                tip = tip,
                fullBase = restBase,
                serverPay = total * waiterPct / 100 + (if (withTip) tip else 0.0),
                restPay = restBase * restaurantPct / 100,
                inclTip = withTip,
            )
        }
    }
}

// The dynamic salary column: the salary label followed by its pay basis.
private fun salaryCol(row: JsonObject): FinCol {
    // An unknown or empty salary_kind leaves only the bare salary label.
    val kind = row.s("salary_kind")
    val basis = when (kind) {
        "monthly" -> " · 70% · " + wt("pr_end_of_month")
        "percent" -> " · ${(row.d("salary_percent") * 100).fmt2()}%"
        "per_order" -> " · " + wt(
            if (row.s("order_pay_base") == "full") "pr_t_full_amount" else "pr_t_net_amount",
        )
        "daily" -> " · " + wt("pr_t_daily")
        else -> ""
    }
    return FinCol(wt("pr_t_salary") + basis, 130.dp, right = true)
}

/**
 * The salary column takes the place of grid columns 3 to 8, so only eight columns are built from a
 * row; the cell indices in OrdersTable still run to 12 over the full list.
 */
private fun orderCols(row: JsonObject) = listOf(
    orderCols[0], orderCols[1], orderCols[2],
    salaryCol(row), orderCols[9], orderCols[10], orderCols[11], orderCols[12],
)

// The order grid with paid/pending KPIs over the joined orders.
@Composable
private fun OrdersTable(
    orders: List<JsonObject>,
    onJoin: (JsonObject, JsonObject) -> Unit,
) {
    var dismissed by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(orders) { dismissed = null }
    var joining by remember { mutableStateOf<JsonObject?>(null) }
    // An order leaves the grid once it has a positive split_id or was dismissed by the "handed
    // undo" button; dismissed resets to null whenever the orders list changes.
    val visible = orders.filterNot { (it.i("split_id") > 0) || it.i("id") == dismissed }
    // Joined keeps orders without a split, plus the dismissed one even if it has a split, so KPIs
    // count it as joined; an order that is both split and not dismissed is excluded.
    val joined = orders.filterNot { (it.i("split_id") > 0) && it.i("id") != dismissed }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) {
                Kpi(wt("pr_kpi_joined_paid"), "₼", finMoney(joined.sumOf { it.d("paid") }), NQ.Green, right = true)
            }
            Box(Modifier.weight(1f)) {
                Kpi(wt("pr_kpi_joined_pending"), "₼", finMoney(joined.sumOf { it.d("pending") }), NQ.Red, right = true)
            }
            Box(Modifier.weight(1f)) {
                Kpi(wt("pr_orders"), null, joined.size.toString(), NQ.TextMuted)
            }
        }
        VsDivider()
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
                    dash(ownerNet, false) + if (row.b("warit") && ownerNet >= 0) " ${CircleCheck}" else ""
                }
                7 -> "RB ${finMoney(row.d("restaurant_pay"))}"
                // Blank waiter names and tables show a dash instead of an empty cell.
                8 -> FinText(row.s("waiter_name").ifEmpty { "—" }, center = true)
                9 -> if (row.b("commission_include_tip")) {
                    Icon(Icons.Outlined.Check, null, Modifier.size(14.dp), tint = NQ.Green)
                } else "—"
                10 -> {
                    val subs = Split.of(row).states
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { subs.forEach { (lvl, key) -> Badge(lvl, wt(key)) } }
                }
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
    if (target != null) {
        JoinDialog(
            order = target,
            onClose = { joining = null },
            onDone = {
                onJoin(target, it)
                joining = null
            },
        )
    }
}

// The waiter hands over the table's whole check.
@Composable
private fun JoinDialog(order: JsonObject, onClose: () -> Unit, onDone: suspend (JsonObject) -> Unit) {
    var result by remember { mutableStateOf<JsonObject?>(null) }
    var posting by remember { mutableStateOf(false) }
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
                        posting = true
                        // A failed post is swallowed by runCatching: onDone is not called and the
                        // dialog stays open for another try.
                        runCatching { Api.post<JsonObject>("/finance/${order.i("id")}/join") }
                            .onSuccess { onDone(it) }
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
                BigKpi(wt("pr_settled"), "${t.s("masa")} — ${t.s("kod")}", money2(t.d("total")) + " ₼")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.weight(1f)) {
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
                DButton(wt("pr_print_check"), Icons.Outlined.Print, BtnKind.Ghost, onClick = { printHandoverCheck(t) })
            }
        }
    }
}

// One side of the hand-over.
@Composable
private fun SplitTile(label: String, amount: Double, pct: String, color: Color, tipSide: Boolean) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, NQ.Border, AppShape)
            .background(NQ.SurfaceAlt.copy(alpha = 0.4f))
            .padding(10.dp),
    ) {
        Text(
            label + " · " + pct,
            color = NQ.TextMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text("${money2(amount)} ₼",
            color = color,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Mono,
            maxLines = 1)
        Text(wt(if (tipSide) "pr_with_tip" else "pr_net_tip"), color = NQ.TextMuted, fontSize = 9.sp)
    }
}

// ── booking grid ───────────────────────────────────────────────────────────

private val bkCols = listOf(
    Triple("wt_booking", 55.dp, false),
    Triple("date_local", 100.dp, false),
    Triple("icon", 130.dp, false),
    Triple("la_qty", 140.dp, false),
    Triple("wt_site", 100.dp, false),
    Triple("ft_total", 85.dp, true),
    Triple("ft_tax", 90.dp, true),
    Triple("ft_net", 85.dp, true),
    Triple("status", 90.dp, false),
)

// A booking's pay column — days (or night shifts) × rate.
private fun bkPay(b: JsonObject): String {
    var qty = b.d("days")
    // A night-status booking counts two days per night, so 4 days shows as 2.00 nights.
    if (b.s("status") == "night") qty /= 2
    val parts = mutableListOf("${qty.fmt2()} ${wt(if (b.s("status") == "night") "pr_nights" else "pr_days")}")
    // The rate is appended only for daily sites; other sites show the quantity alone.
    if (b.s("site_kind") == "daily") parts.add(money2(b.d("rate")) + "/" + wt("pr_day_rate"))
    return parts.joinToString(" × ")
}

// A booking's status badge.
private val bkLvl = mapOf("attended" to "green", "absent" to "red", "night" to "blue", "scheduled" to "warn")
private val bkKey = mapOf("attended" to "pr_att", "absent" to "pr_abs", "night" to "pr_nights", "scheduled" to "pr_sched")

private fun fmtDateShort(date: String): String {
    // An empty date renders as empty rather than as a dash.
    if (date.isEmpty()) return ""
    // Only the first ten characters are used, so a timestamp such as 2024-03-05T10:00 shows as
    // 05.03.
    val p = date.take(10).split("-")
    // Text without two dashes is shown unchanged.
    if (p.size < 3) return date
    return "${p[2]}.${p[1]}"
}
