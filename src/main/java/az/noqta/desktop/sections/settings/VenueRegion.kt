/*
 * Two settings screens edit the current branch's title, address and phone, and the region's
 * country and currency. Each screen keeps its form in remembered MutableState holders, loads them
 * in a LaunchedEffect keyed on a reload counter, and stores a snapshot of the loaded values in
 * fill. The header save button appears only once loading has succeeded, and it is enabled only
 * while the form differs from that snapshot. The save functions receive the holders themselves, so
 * the coroutine they start can write results back into the same state the screen reads, which also
 * resets the snapshot.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.o
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// =====================================================================================
//  VenueScreen — nav_set_venue. Edit the active branch's title, address and phone:
//  prefill from the "mapi/branch-list" row matching ctx.branchId, save via
//  "panel/branch-update" with {id, title, address, phone}.
//
//  RegionScreen — nav_region. Edit the region-wide country and currency defaults,
//  loaded from SetInfo and saved via "panel/region-save".

@Composable
fun VenueScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    var state: Loadable<Boolean> by remember { mutableStateOf(Loadable.Loading) }
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val addressState = remember { mutableStateOf("") }
    var address by addressState
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    // Snapshot of the last loaded or saved values; dirty compares the live fields against it.
    val fillState = remember { mutableStateOf(Triple("", "", "")) }
    var fill by fillState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    // Retry counter; incrementing it restarts the LaunchedEffect below.
    var reload by remember { mutableStateOf(0) }

    // reload bumps on explicit retry and re-runs the load.
    LaunchedEffect(reload) {
        // With no branch the effect leaves state at Loading, so no save button appears and the
        // page body shows SetNoBranch instead.
        if (ctx.branchId <= 0) return@LaunchedEffect
        state = Loadable.Loading
        when (val r = Api.get("mapi/branch-list")) {
            is ApiResult.Ok -> {
                // Only the first row whose "id" lookup equals ctx.branchId is used; if no row
                // matches, the load fails with branch_not_found.
                val row = objs(r.result).firstOrNull { i(it, "id") == ctx.branchId }
                if (row == null) {
                    state = Loadable.Failed(wt("branch_not_found"))
                } else {
                    val n = s(row, "title")
                    val a = s(row, "address")
                    val p = s(row, "phone")
                    // Fields and snapshot get the same values, so dirty is false right after a
                    // load.
                    name = n; address = a; phone = p; fill = Triple(n, a, p)
                    state = Loadable.Loaded(true)
                }
            }
            is ApiResult.Err -> state = Loadable.Failed(r.message)
        }
    }

    // Passes the holders, not their values, so saveVenue's later writes update this screen.
    fun save() = saveVenue(scope, nameState, addressState, phoneState, errState, busyState, ctx, fillState)

    // Untrimmed comparison: with a loaded phone "C", typing "C " makes dirty true, and going back
    // to "C" makes it false again.
    val dirty = Triple(name, address, phone) != fill

    DPage(wt("nav_set_venue"), ctx.session.branchName, {
        if (state is Loadable.Loaded) {
            DButton(wt("branch_save_btn"), Icons.Outlined.Check, BtnKind.Primary, enabled = dirty, busy = busy) { save() }
        }
    }) {
        // return@DPage skips DLoad entirely when there is no branch.
        if (ctx.branchId <= 0) { SetNoBranch(); return@DPage }
        DLoad(
            state,
            { reload++ },
            VenueRegionVenueScreenClosure3x2(nameState, addressState, phoneState, errState, dirty, scope, ctx, fillState, busyState)
        )
    }
}

@Composable
fun RegionScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    var state: Loadable<Boolean> by remember { mutableStateOf(Loadable.Loading) }
    // Country and currency start at these values until the load replaces them.
    val countryState = remember { mutableStateOf("AZ") }
    var country by countryState
    val currencyState = remember { mutableStateOf("AZN") }
    var currency by currencyState
    val fillState = remember { mutableStateOf("AZ" to "AZN") }
    var fill by fillState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var reload by remember { mutableStateOf(0) }
    val dirty = (country to currency) != fill

    fun save() = saveRegion(scope, busyState, countryState, currencyState, fillState)

    LaunchedEffect(reload) {
        state = Loadable.Loading
        // force = true on every load and retry.
        val info = SetInfo.load(force = true)
        if (info == null) {
            state = Loadable.Failed(tr("error_no_connection"))
            return@LaunchedEffect
        }
        // A blank value falls back to the same default the state started with. fill is then built
        // from both updated values.
        country = s(o(info, "region"), "country").ifBlank { "AZ" }
        currency = s(o(info, "region"), "currency").ifBlank { "AZN" }
        fill = country to currency
        state = Loadable.Loaded(true)
    }

    // VAT rates of the selected country.
    val vats = SetRegion.countries.firstOrNull { it.code == country }?.sales ?: emptyList()

    DPage(wt("nav_region"), wt("rg_lead"), {
        if (state is Loadable.Loaded) {
            DButton(wt("ts_save"), Icons.Outlined.Check, BtnKind.Primary, enabled = dirty, busy = busy) { save() }
        }
    }) {
        DLoad(
            state,
            { reload++ },
            VenueRegionRegionScreenClosure3x2(vats, countryState, currencyState, dirty, scope, busyState, fillState)
        )
    }
}

/**
 * Trims all three fields and refuses to send the request while any of them is empty, setting the
 * error text instead. busy is raised and the old error cleared before the request starts. On
 * success the fields are replaced by their trimmed forms and the snapshot is set to match. For
 * example, " Main " is saved and shown as "Main", and dirty becomes false. A failure with a blank
 * message falls back to branch_save_failed.
 */
internal fun saveVenue(
scope: CoroutineScope, title: MutableState<String>, address: MutableState<String>, phone: MutableState<String>,
error: MutableState<String?>, busy: MutableState<Boolean>, ctx: Ctx, saved: MutableState<Triple<String, String, String>>,
) {
    val n = title.value.trim(); val a = address.value.trim(); val p = phone.value.trim()
    if (n.isEmpty() || a.isEmpty() || p.isEmpty()) { error.value = wt("branch_fill_all_fields"); return }
    busy.value = true; error.value = null
    scope.launch {
        when (val r = Api.post("panel/branch-update", mapOf("id" to ctx.branchId, "title" to n, "address" to a, "phone" to p))) {
            is ApiResult.Ok -> { busy.value = false; title.value = n; address.value = a; phone.value = p; saved.value = Triple(n, a, p); Toast.show(wt("branch_saved")) }
            is ApiResult.Err -> { busy.value = false; error.value = r.message.ifBlank { wt("branch_save_failed") } }
        }
    }
}

/**
 * Sends the current country and currency without validation. busy stays true until the request
 * finishes either way.
 */
internal fun saveRegion(
scope: CoroutineScope, busyState: MutableState<Boolean>, countryState: MutableState<String>,
currencyState: MutableState<String>, fillState: MutableState<Pair<String, String>>,
) {
// Delegated locals, so each assignment writes through to the screen's state holders.
var busy by busyState; var country by countryState; var currency by currencyState; var fill by fillState
    busy = true
    scope.launch {
        when (val res = Api.post("panel/region-save", mapOf("country" to country, "currency" to currency))) {
            is ApiResult.Ok -> {
                busy = false
                val saved = obj(res.result)
                // Values from the server reply take precedence, and a blank reply field keeps the
                // value that was sent.
                country = s(saved, "country").ifBlank { country }
                currency = s(saved, "currency").ifBlank { currency }
                fill = country to currency
                Toast.show(wt("oa_saved"))
                // Refresh the cached settings info after the region changed.
                SetInfo.load(force = true)
            }
            is ApiResult.Err -> { busy = false; Toast.show(res.message) }
        }
    }
}
