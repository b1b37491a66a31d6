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

/**
 * Courier dispatch panel: assigning ready deliveries to couriers, route sheets, and the
 * delivered and failed outcomes of an order.
 */
@Composable
internal fun DeliveryScreen(ctx: Ctx) {
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    // Keyed by branch, so switching branches resets the board to Loading; the selection, courier
    // choice and counts below persist across branches.
    var state by remember(bid) { mutableStateOf<Loadable<JsonObject>>(Loadable.Loading) }
    var sel by remember { mutableStateOf(emptySet<String>()) }
    // 0 is the "pick courier" placeholder; Assign stays disabled while it is 0, and assign(0) is
    // used only for unassigning.
    var courier by remember { mutableStateOf(0) }
    var counted by remember { mutableStateOf(mapOf<String, Int>()) }
    var period by remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.Week)) }
    var report by remember { mutableStateOf<JsonObject?>(null) }
    var payAsk by remember { mutableStateOf<DlvOrder?>(null) }
    var failFor by remember { mutableStateOf<DlvOrder?>(null) }
    var busy by remember { mutableStateOf(false) }
    var now by remember { mutableStateOf(LocalDateTime.now(DDate.BAKU)) }

    suspend fun load() {
        // One load refreshes the clock, the board state and the selection together through
        // callbacks.
        loadDelivery(bid, { now = it }, { state = it }, { sel = it })
    }

    suspend fun loadReport() {
        report = deliveryReport(bid, period)
    }

    // Courier id 0 removes the courier from the selected orders.
    fun assign(courierId: Int) {
        scope.launch {
            busy = true
            assignDelivery(bid, sel, courierId)
            busy = false
            load()
        }
    }

    // The board reloads on branch change and the report on branch or period change, so picking a
    // new period leaves the board as it is.
    LaunchedEffect(bid) { load() }
    LaunchedEffect(bid, period) { loadReport() }
    // Live events for the branch reload the board too.
    LiveEffect(bid) { load() }

    val d = state.loaded
    val couriers = d?.os("couriers") ?: emptyList()

    DPage(wt("nav_delivery"), wt("dlv_lead"), actions = {
        val options = listOf(0 to wt("dlv_pick_courier")) + couriers.map { it.i("id") to it.s("name") }
        DPicker("", options, courier, { courier = it }, width = 200.dp)
        DButton(
            wt("dlv_assign"), Icons.Outlined.PersonAdd, BtnKind.Primary,
            enabled = courier != 0 && sel.isNotEmpty() && !busy,
            onClick = { assign(courier) },
        )
        DButton(
            wt("dlv_unassign"), Icons.Outlined.PersonRemove,
            enabled = sel.isNotEmpty() && !busy,
            onClick = { assign(0) },
        )
        var menu by remember { mutableStateOf(false) }
        Box {
            DButton(wt("dlv_route_sheet"), Icons.Outlined.Print, onClick = { menu = true })
            DropdownMenu(menu, { menu = false }, containerColor = NQ.white) {
                for (c in d?.os("couriers") ?: emptyList()) {
                    val cid = c.i("id")
                    DropdownMenuItem({ Text(c.s("name")) }, { menu = false
                        scope.launch {
                            call(ctx.client, ctx, "pos_delivery", JsonObject().apply { addProperty("branchId", ctx.branchId); addProperty("action", "route_sheet"); addProperty("courierId", cid) })
                                .onSuccess { ctx.shell.notify(NotifKind.Ok, ctx.t("dlv_print")) }
                                .onFailure { ctx.shell.notify(NotifKind.Err, ctx.t(ctx.err(it))) }
                        }
                    })
                }
            }
        }
        DButton(wt("mon_refresh"), Icons.Outlined.Refresh, onClick = { scope.launch { load() } })
    }) {
        DLoad(state, retry = { state = Loadable.Loading; scope.launch { load() } }) { data ->
            Column(Modifier.fillMaxWidth()) {
                // Clicking an already selected order deselects it; any other click adds it.
                DeliveryBoard(data, sel, counted, now, busy, { sel = if (it in sel) sel - it else sel + it }, { sel = it }, { counted = it }, { payAsk = it }, { failFor = it })
                ReportPanel(period, { period = it }, report)
            }
        }
    }

    payAsk?.let { o ->
        DeliveryPayFlow(
            o.id, bid,
            { method, print, fiscal ->
                payAsk = null
                // The sheet is closed before the launch; after delivering, both the board and the
                // report are reloaded, since a delivery changes both.
                scope.launch { busy = true; deliverOrder(bid, o.id, method, print, fiscal); busy = false; load(); loadReport() }
            },
            {
                payAsk = null
                // This path marks the order delivered with no payment method, no receipt print and
                // no fiscal receipt.
                scope.launch { busy = true; deliverOrder(bid, o.id, null, false, false); busy = false; load(); loadReport() }
            },
            { payAsk = null; scope.launch { load() } },
        )
    }
    failFor?.let { o ->
        var key by remember(o.id) { mutableStateOf("no_answer") }
        var text by remember(o.id) { mutableStateOf("") }
        DSheet(
            title = "${wt("dlv_mark_failed")} · #${o.id}",
            onClose = { failFor = null }, width = 440.dp, primaryLabel = "OK",
            primaryEnabled = key != "other" || text.isNotBlank(),
            onPrimary = {
                val reason = if (key == "other") text.trim() else key
                failFor = null
                scope.launch { busy = true; failDelivery(bid, o.id, reason); busy = false; sel -= o.id; load(); loadReport() }
            },
        ) {
            val reasons = listOf("no_answer", "refused", "wrong_address", "other").map { it to wt("dlv_reason_$it") }
            DPicker(wt("dlv_need_reason"), reasons, key, { key = it })
            // Typed text is cut to 200 characters.
            DField(wt("dlv_reason_other"), text, { text = it.take(200) }, placeholder = wt("dlv_reason_other"))
        }
    }
}
