/*
 * Builds the branch's order-type settings page and saves it. OrderTypesScreen loads the config
 * once per value of tickState and spreads it over shared states: a map of OTType per key in
 * OT_KEYS, a SnapshotStateList of delivery zones, the fiscal VAT and the kiosk link. The card
 * class and ZonesCard edit those states in place. saveOrderTypes reads them back, posts everything
 * in one request, and on success bumps tickState so the screen reloads what the server stored.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.orderTypeLabel

import com.google.gson.Gson
import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The order types a branch configures, in their order on screen. */
internal val OT_KEYS = listOf("dine_in", "pickup", "delivery", "play")

/**
 * Order types: per type its service and price percentages, VAT, runner tickets, auto pre-check and
 * copies; delivery zones; the kiosk link. Loaded from `panel/ordertype-config-get`, saved whole
 * with `panel/ordertype-config-save`.
 */
@Composable
fun OrderTypesScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    // Only Loaded(true) is ever stored here; the loaded data itself lives in the separate states
    // below.
    var state: Loadable<Boolean> by remember { mutableStateOf(Loadable.Loading) }
    // Edited in place by ZonesCard, so each item assignment or append recomposes the grid without
    // replacing the list.
    val zones = remember { mutableStateListOf<OTZone>() }
    // Always replaced by a new map rather than mutated, because only assigning value notifies the
    // composables that read it.
    val cfgState = remember { mutableStateOf<Map<String, OTType>>(emptyMap()) }
    val fiscalVatState = remember { mutableStateOf("") }
    val vatsState = remember { mutableStateOf<List<String>>(emptyList()) }
    val busyState = remember { mutableStateOf(false) }
    // Counter whose only job is to key the load effect; raising it reruns the whole load.
    val tickState = remember { mutableStateOf(0) }
    val kioskUrlState = remember { mutableStateOf("") }

    // Runs once at first composition and again after every retry or successful save, since both
    // raise tickState.
    LaunchedEffect(tickState.value) {
        state = Loadable.Loading
        // The sales VAT list is refreshed before the config request, so the pickers offer the
        // current rates after each reload.
        vatsState.value = SetInfo.load().let { SetInfo.salesVats }
        when (val r = Api.get("panel/ordertype-config-get", mapOf("branch_id" to ctx.branchId))) {
            is ApiResult.Err -> state = Loadable.Failed(r.message)
            is ApiResult.Ok -> {
                val o = obj(r.result)
                val types = o.o("types")
                // Every key in OT_KEYS gets an entry, even one the server leaves out, so the cards
                // always find a value.
                cfgState.value = OT_KEYS.associateWith { k -> otType(types.o(k)) }
                // Cleared first so a reload replaces the zones instead of appending them a second
                // time.
                zones.clear()
                // Each zone's position in the server list becomes its key, so keys start as 0, 1,
                // 2 … after every load.
                types.o("delivery").os("zones").forEachIndexed { n, z ->
                    zones += OTZone(n.toLong(), z.s("id"), z.s("name_az"), z.s("name_ru"), z.s("name_en"),
                        numStr(z.d("price")), numStr(z.d("min_order")), numStr(z.d("free_from")), z.s("eta"),
                        if (z.present("active")) z.i("active") == 1 else true)
                }
                fiscalVatState.value = o.s("fiscal_vat")
                kioskUrlState.value = o.s("kiosk_url")
                state = Loadable.Loaded(true)
            }
        }
    }

    DPage(wt("nav_ordertypes"), wt("ot_lead")) {
        DLoad(state, { tickState.value++ }) {
            // The loaded content gets every state holder, so edits made inside write straight into
            // the states this screen saves.
            OrderTypesOrderTypesScreenClosure3x2(zones, cfgState, fiscalVatState, vatsState, ctx, scope, busyState, tickState, kioskUrlState)(it)
        }
    }
}

/**
 * Fills defaults for absent fields: runner on, one copy, type disabled. For example, an object
 * holding only service_pct 10 gives runner true, copies "1" and enabled false.
 */
private fun otType(t: JsonObject) = OTType(
    numStr(t.d("service_pct")), numStr(t.d("price_pct")), t.s("vat"),
    if (t.present("runner")) t.i("runner") == 1 else true, t.i("precheck_auto") == 1,
    if (t.present("copies")) t.s("copies") else "1", if (t.present("enabled")) t.b("enabled") || t.i("enabled") == 1 else false, t.s("name"),
)

/** The cards of the order types page: one per type, the delivery zones, the kiosk link and save. */
internal class OrderTypesOrderTypesScreenClosure3x2x1(
    private val zones: SnapshotStateList<OTZone>,
    private val cfgState: MutableState<Map<String, OTType>>,
    private val fiscalVatState: MutableState<String>,
    private val vatsState: MutableState<List<String>>,
    private val ctx: Ctx,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val tickState: MutableState<Int>,
    private val kioskUrlState: MutableState<String>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    // Draws one card per key in OT_KEYS, in that order. Each field writes back through put, which
    // swaps only that key's entry in cfgState.
    @Composable
    override fun invoke(column: ColumnScope) {
        val wide = Modifier.widthIn(max = 980.dp).fillMaxWidth()
        // The empty string comes first as the default choice; the fiscal VAT picker below uses the
        // same list.
        val vats = listOf("" to wt("ot_vat_default")) + vatsState.value.map { it to SetRegion.vatLabel(it) }
        for (k in OT_KEYS) {
            // A key missing from the map shows the default OTType, and its first edit adds it to
            // the map.
            val t = cfgState.value[k] ?: OTType()
            // Builds a new map with only key k replaced, so the other types keep their pending
            // edits.
            fun put(n: OTType) { cfgState.value = cfgState.value + (k to n) }
            SetCard(wide, orderTypeLabel(k, t.name)) {
                SetCheck(wt("ot_enabled"), t.enabled) { put(t.copy(enabled = it)) }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                    // Only the play type offers a name field; the other types show their fixed
                    // label.
                    if (k == "play") DInput(t.name, { put(t.copy(name = it)) }, Modifier.weight(1f), label = wt("ot_name"))
                    DInput(t.service, { put(t.copy(service = it)) }, Modifier.weight(1f), label = wt("ot_service"), numeric = true)
                    DInput(t.price, { put(t.copy(price = it)) }, Modifier.weight(1f), label = wt("ot_price"), numeric = true)
                    // Non-digits are dropped as typed, so "2a" becomes "2". An empty value is
                    // saved as 1 copy.
                    DInput(t.copies, { put(t.copy(copies = it.filter(Char::isDigit))) }, Modifier.weight(1f), label = wt("ot_copies"), numeric = true)
                    DPicker(wt("ot_vat"), vats, t.vat, { put(t.copy(vat = it)) }, Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    SetCheck(wt("ot_runner"), t.runner) { put(t.copy(runner = it)) }
                    SetCheck(wt("ot_precheck"), t.precheck) { put(t.copy(precheck = it)) }
                }
                // The zone grid sits only inside the delivery card.
                if (k == "delivery") ZonesCard(zones)
            }
        }
        DPicker(wt("ot_fiscal_vat"), vats, fiscalVatState.value, { fiscalVatState.value = it }, Modifier.width(320.dp))
        SetCard(wide, wt("kiosk_url")) {
            // The hint appears above the link content whenever the server sent no kiosk link.
            if (kioskUrlState.value.isEmpty()) SetHint(wt("kiosk_no"))
            KioskUrlCardContent(kioskUrlState)(this)
        }
        Row(wide, horizontalArrangement = Arrangement.End) {
            DButton(wt("ot_save"), kind = BtnKind.Primary, loading = busyState.value) {
                // Sends whatever the states hold at the moment of the click.
                saveOrderTypes(scope, ctx, zones, cfgState, fiscalVatState, busyState, tickState)
            }
        }
    }
}

/** The delivery zones grid: names in three languages, price, minimum, free-from, time, active. */
@Composable
internal fun ZonesCard(zones: SnapshotStateList<OTZone>) {
    // The first three columns are the zone names in the three languages.
    val heads = listOf("AZ", "RU", "EN", wt("dz_price"), wt("dz_min"), wt("dz_free"), wt("dz_eta"))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        heads.forEach { h -> Row(Modifier.weight(1f)) { OrderTypesZonesCardClosure1x1x1x1x1(h)() } }
        // Empty space in line with the active check and per-row control, so the headers stay above
        // their inputs.
        Row(Modifier.width(110.dp)) {}
    }
    if (zones.isEmpty()) SetHint(wt("dz_none"))
    zones.forEachIndexed { idx, z ->
        fun put(n: OTZone) { zones[idx] = n }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            DInput(z.az, { put(z.copy(az = it)) }, Modifier.weight(1f))
            DInput(z.ru, { put(z.copy(ru = it)) }, Modifier.weight(1f))
            DInput(z.en, { put(z.copy(en = it)) }, Modifier.weight(1f))
            DInput(z.price, { put(z.copy(price = it)) }, Modifier.weight(1f), numeric = true)
            DInput(z.min, { put(z.copy(min = it)) }, Modifier.weight(1f), numeric = true)
            DInput(z.free, { put(z.copy(free = it)) }, Modifier.weight(1f), numeric = true)
            DInput(z.eta, { put(z.copy(eta = it)) }, Modifier.weight(1f))
            SetCheck("", z.active, modifier = Modifier.width(66.dp)) { put(z.copy(active = it)) }
            OrderTypesZonesCardClosure1x1x2x1x9(zones, idx)()
        }
    }
    // A new key is one more than the largest current key, or 0 for an empty list, so keys 0, 1 and
    // 4 give 5. The new zone otherwise holds OTZone defaults.
    DButton(wt("dz_add"), Icons.Outlined.Add) { zones += OTZone((zones.maxOfOrNull { it.key } ?: -1) + 1) }
}

/** Sends every type, with the delivery zones, and the fiscal VAT; reloads after a save. */
internal fun saveOrderTypes(
    scope: CoroutineScope, ctx: Ctx, zones: List<OTZone>, cfg: MutableState<Map<String, OTType>>,
    fiscalVat: MutableState<String>, busy: MutableState<Boolean>, tick: MutableState<Int>,
) {
    // Turns each type into plain values. Text that does not parse as a number becomes 0.0, copies
    // fall back to 1, flags become 1 or 0 and the name is trimmed. For example, a service of
    // "12.5" sends 12.5 and an empty service sends 0.0.
    val types = cfg.value.mapValues { (k, t) ->
        mapOf(
            "service_pct" to (t.service.toDoubleOrNull() ?: 0.0), "price_pct" to (t.price.toDoubleOrNull() ?: 0.0),
            "vat" to t.vat, "runner" to if (t.runner) 1 else 0, "precheck_auto" to if (t.precheck) 1 else 0,
            "copies" to (t.copies.toIntOrNull() ?: 1), "enabled" to if (t.enabled) 1 else 0, "name" to t.name.trim(),
        ) + if (k != "delivery") emptyMap() else mapOf("zones" to zones.filter { it.az.isNotBlank() }.map { z ->
            mapOf("id" to z.zid, "name_az" to z.az.trim(), "name_ru" to z.ru.trim(), "name_en" to z.en.trim(),
                "price" to (z.price.toDoubleOrNull() ?: 0.0), "min_order" to (z.min.toDoubleOrNull() ?: 0.0),
                "free_from" to (z.free.toDoubleOrNull() ?: 0.0), "eta" to z.eta.trim(), "active" to if (z.active) 1 else 0)
        })
    }
    // Set before launching, so the button shows loading at once; it is cleared below whether the
    // request succeeds or fails.
    busy.value = true
    scope.launch {
        // The whole types map goes as a single JSON string field, with the branch id and fiscal
        // VAT beside it.
        val r = Api.post("panel/ordertype-config-save",
            mapOf("branch_id" to ctx.branchId, "types" to Gson().toJson(types), "fiscal_vat" to fiscalVat.value))
        // Cleared before the result is handled, so an error toast never leaves the button stuck in
        // loading.
        busy.value = false
        when (r) {
            is ApiResult.Ok -> { Toast.show(wt("oa_saved")); tick.value++ }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
