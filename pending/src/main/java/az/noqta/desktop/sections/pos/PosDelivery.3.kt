/*
 * Drives the POS delivery board. PosDeliveryModel fetches delivery orders and pairs each with its
 * delivery row, and PosDeliveryView shows them as an active board or a history list. load replaces
 * rows and trims the selection to the orders that stay selectable. setStage applies the new stage
 * to rows at once, sends the edit, restores its snapshots if the server reports an error, and then
 * reloads. clearHistory sends a reason edit for every selected id and then reloads. rows,
 * selected, loading and busy are Compose state, so each reassignment redraws the view.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.DeliveryDining
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import az.noqta.desktop.core.getBool
import az.noqta.desktop.core.getObject
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A delivery order with its dlv_stage / dlv_closed read from [row].
 */
class DlvOrder(val o: POSOrder, val row: JsonElement) {
    /**
     * When the row has no dlv_stage, the order is treated as still cooking.
     */
    val stage: String = s(row, "dlv_stage", "cooking")
    /**
     * closed comes from the delivery row and decides whether the order is listed under active or
     * under history.
     */
    val closed: Boolean = getBool(row, "dlv_closed")
    /**
     * orderClosed is the order's own closed flag and does not depend on the delivery row.
     * selectable needs it to be true while closed is false.
     */
    val orderClosed: Boolean = o.closed
    /**
     * These getters read through to o on every access instead of copying its values.
     */
    val id: String get() = o.id
    val paid: Boolean get() = o.paid
    val total: Double get() = o.total
    val json: JsonObject get() = o.json
    val lines: List<JsonObject> get() = o.lines
}

/**
 * The view obtains this model through viewModel, so the same instance and its rows outlive
 * recomposition.
 */
class PosDeliveryModel : ViewModel() {
    var loading by mutableStateOf(false)
    var busy by mutableStateOf(false)
    /**
     * rows is always replaced with a new list and never changed in place, which is how the state
     * notices each update.
     */
    var rows by mutableStateOf<List<DlvOrder>>(emptyList())
    /**
     * selected holds the order ids for clearHistory. toggle, load, setStage and the tab bar each
     * assign a new set.
     */
    var selected by mutableStateOf<Set<String>>(emptySet())
    /**
     * didLoad is a plain field, so setting it causes no recomposition.
     */
    private var didLoad = false

    /**
     * Both lists are recomputed from rows on every read. A row with closed false lands in active
     * and one with closed true in history, so together they hold each row exactly once.
     */
    val active: List<DlvOrder> get() = rows.filter { !it.closed }
    val history: List<DlvOrder> get() = rows.filter { it.closed }
    /**
     * With no state or no user this is false, which also makes every order unselectable.
     */
    val manager: Boolean get() = POSModels.state?.user?.isManager ?: false
    /**
     * An order is selectable only when all four hold: the user is a manager, the row is still on
     * the board, the cashier has closed the order, and the stage is terminal (delivered or
     * failed).
     */
    fun selectable(d: DlvOrder): Boolean =
        manager && !d.closed && d.orderClosed && (d.stage == "delivered" || d.stage == "failed")

    /** First activation fetches; later activations refetch only when [force].
     *  Model-scoped so the delivered history survives a section switch. */
    fun activate(force: Boolean) {
        // didLoad is set before load() starts, so a repeated LaunchedEffect cannot queue a second
        // fetch while the first is still running.
        if (didLoad && !force) return
        didLoad = true
        load()
    }

    /**
     * Without a state, load returns at once and loading is never raised. Each call launches a new
     * coroutine on the main dispatcher, so rows and selected are written on the UI thread.
     */
    fun load() {
        val app = POSModels.state ?: return
        loading = true
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // getOrNull turns a failed request into null. That empties rows instead of keeping
                // the old list.
                val resp = app.withSession { c -> c.posOrders(deliveryOnly = true) }.getOrNull()
                val items = resp?.get("items")
                rows = if (items == null || items.isJsonNull) {
                    emptyList()
                } else {
                    // An items value that is not an array is treated as an empty array, and
                    // elements that are not objects are dropped.
                    runCatching { items.asJsonArray }.getOrDefault(JsonArray()).mapNotNull { el ->
                        val o = runCatching { el.asJsonObject }.getOrNull() ?: return@mapNotNull null
                        // Orders without a dlv_stage object are skipped. That nested object
                        // becomes the row that DlvOrder reads its stage and closed flag from.
                        val dlv = getObject(o, "dlv_stage") ?: return@mapNotNull null
                        // POSOrder receives the whole order object, while DlvOrder's row is only
                        // the nested delivery object.
                        DlvOrder(POSOrder(o), dlv)
                    }
                }
                // A refresh can close or reopen orders. Dropping selected ids that are no longer
                // selectable keeps clearHistory from posting orders the board no longer offers.
                val valid = rows.filter(::selectable).map { it.id }.toSet()
                selected = selected.intersect(valid)
            } finally {
                // finally clears loading even when parsing throws.
                loading = false
            }
        }
    }

    fun setStage(order: DlvOrder, stage: String) {
        val app = POSModels.state ?: return
        // busy stays raised until the request finishes, whether it succeeds or reports an error.
        busy = true
        // These snapshots are taken before the optimistic update, so a rejected edit restores both
        // the board and the checkboxes exactly as they were.
        val prevRows = rows
        val prevSel = selected
        // The optimistic row carries only the new dlv_stage, so the card redraws in the new column
        // before the server answers.
        var optimistic = rows.map {
            // For example, moving order "7" to "delivered" rebuilds only that card, with row
            // {"dlv_stage": "delivered"}. Every other DlvOrder is reused as it is.
            if (it.id == order.id) DlvOrder(it.o, buildJsonObject { put("dlv_stage", stage) }) else it
        }
        if (stage == "delivered" || stage == "failed") {
            // An order already closed by the cashier is finalised right away and
            // leaves the board without a reload; otherwise it stays for a manager.
            val cur = optimistic.find { it.id == order.id }
            if (cur != null && cur.orderClosed) {
                optimistic = optimistic.map { if (it.id == order.id) DlvOrder(it.o, JsonNull.INSTANCE) else it }
                // A finalised order cannot be selected any more, so it is also dropped from the
                // selection.
                val set = selected.toMutableSet()
                set.remove(order.id)
                selected = set
            }
        }
        // rows is assigned before the request starts, so the view redraws with the guess at once.
        rows = optimistic
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val body = posDeliveryBody { "delivery_stage" to prim(stage) }
                        .withDlvReason(realEditReason(), stage)
                val r = app.withSession { c -> c.posDeliveryEdit(order.id, body) }
                val err = r.errorOrNull()
                // An error result puts its message in app.error and restores both snapshots taken
                // before the update.
                if (err != null) {
                    app.error = PosLabels.friendly(err)
                    rows = prevRows; selected = prevSel
                }
            } finally { busy = false }
            // This reload runs after both success and rollback, so the board always ends up
            // matching the server rather than the optimistic guess.
            load()
        }
    }

    /**
     * Nothing is sent without a state or with an empty selection, and busy is not raised in those
     * cases.
     */
    fun clearHistory() {
        val app = POSModels.state ?: return
        if (selected.isEmpty()) return
        busy = true
        // The ids are copied before launching, so toggles made while the loop runs do not change
        // this batch.
        val ids = selected.toList()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The reason is fetched once and reused for every id in the batch.
                val reason = realEditReason()
                // Edits are sent one id at a time, and their results are not checked here. The
                // reload that follows shows which orders actually left the history.
                for (id in ids) app.withSession { c -> c.posDeliveryEdit(id, posDeliveryBody { "dlv_reason" to prim(reason) }) }
            } finally { busy = false; selected = emptySet() }
            load()
        }
    }

    /**
     * toggle does not check selectable, so it can add any id. The next load drops ids that are not
     * selectable.
     */
    fun toggle(id: String) { selected = if (selected.contains(id)) selected - id else selected + id }
}

@Composable
fun PosDeliveryView(authState: AuthState) {
    // The factory runs only when no model exists yet for this owner.
    val m = viewModel { PosDeliveryModel() }
    val force = POSModels.takeActivation(POSSection.DELIVERY)
    // LaunchedEffect(Unit) runs once each time the view enters composition, and activate then
    // decides whether to fetch.
    LaunchedEffect(Unit) { m.activate(force) }

    // Managers always see the history tab. Other users see it only when some finalised order is
    // paid.
    val showHistory = m.manager || m.history.any { it.paid }
    // now is keyed on rows, so wait times advance only when the list is reloaded, not on every
    // recomposition.
    val now = remember(m.rows) { LocalDateTime.now() }

    Column(Modifier.fillMaxSize().padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(wt("section_pos_delivery"), style = inter(17.sp, FontWeight.Bold, NQ.black))
            Spacer(Modifier.width(8.dp))
            // The badge counts active plus history, which is every row.
            Text(
                "${m.active.size + m.history.size}",
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(NQ.rowAlt)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                style = inter(11.sp, FontWeight.Bold, NQ.gray),
            )
            Spacer(Modifier.weight(1f))
            val app = POSModels.state
            // Reload is enabled only with a live state, while online, and when no fetch is in
            // flight.
            PosSmallButton(wt("reload"), null, !(app == null || !app.online || m.loading), null) { m.load() }
        }
        // The banner shows when there is no state as well as when the state is offline. Its
        // reconnect reloads only when a state exists.
        if (!(POSModels.state?.online ?: false)) {
            PosOfflineBanner(onReconnect = { POSModels.state?.let { m.load() } }, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(10.dp))
        // kind lives in composition, so it starts again at "active" whenever the view is
        // recreated, while the model's rows persist.
        var kind by remember { mutableStateOf("active") }
        // Switching tabs clears the selection, so checkboxes never carry over between the lists.
        // Choosing the tab already shown keeps the selection.
        PosDeliveryTabBar(
            selection = kind, showHistory = showHistory,
            onSelect = { if (it != kind) { kind = it; m.selected = emptySet() } },
        )
        Spacer(Modifier.height(18.dp))
        when {
            // The spinner shows only when there is nothing to display yet. A reload keeps the
            // current cards on screen.
            m.loading && m.rows.isEmpty() -> PosLoadingState()
            // force is passed on to the board as well as to activate.
            kind == "active" -> PosDLVKanban(m, now, force)
            else -> PosDLVHistory(m, now)
        }
    }
}

@Composable
private fun PosDeliveryTabBar(selection: String, showHistory: Boolean, onSelect: (String) -> Unit) {
    @Composable
    fun tab(key: String, label: String) {
        val active = selection == key
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable { onSelect(key) }) {
            Text(
                label, style = inter(13.sp, if (active) FontWeight.Bold else FontWeight.SemiBold, if (active) NQ.black else NQ.gray42),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            )
            // The underline is always drawn, transparent when the tab is inactive, so both tabs
            // keep the same height.
            Box(Modifier.width(16.dp).height(2.dp).background(if (active) NQ.tealDark else Color.Transparent))
        }
    }
    Row(Modifier.pointerHoverIcon(PointerIcon.Hand)) {
        tab("active", wt("dlv_tab_active"))
        // The history tab and its spacer appear only when showHistory holds.
        if (showHistory) { Spacer(Modifier.width(18.dp)); tab("history", wt("dlv_tab_history")) }
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(NQ.border))
}
