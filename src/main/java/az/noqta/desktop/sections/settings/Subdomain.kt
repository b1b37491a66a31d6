/*
 * Compose settings screens for a venue's public site and its AI waiter switch. Each screen loads
 * the site record with SetSite.load inside a LaunchedEffect keyed on a tick counter, so raising
 * the counter reloads it. The loaded values are copied into separate MutableState holders, which
 * the action functions below change directly. Each action posts to a panel endpoint in the
 * caller's coroutine scope and clears its busy flag when the reply arrives. It then shows a toast,
 * and on success it patches the cached Loaded record and calls SetInfo.load(true); toggles flip
 * their switch before the request and restore the old value on error.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds all the screen state here so that the content passed to DLoad and the action functions
 * write into the same holders this screen reads.
 */
@Composable
fun SubdomainScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Loadable<SetSite>>(Loadable.Loading) }
    val name = remember { mutableStateOf("") }
    // Placeholder until the first successful load replaces it with the site's stored style.
    val style = remember { mutableStateOf(1) }
    // Cart on the site — optimistic toggle, reverted on failure.
    val cartOn = remember { mutableStateOf(true) }
    // True while a cart toggle request is in flight; each switch has its own busy flag, so one
    // pending toggle does not block the others.
    val cartBusy = remember { mutableStateOf(false) }
    // "Show all categories" — optimistic toggle, on unless the site says otherwise.
    val catAllOn = remember { mutableStateOf(true) }
    val catAllBusy = remember { mutableStateOf(false) }
    // "Call waiter": same optimistic pattern as cart, initial state from the payload.
    val waiterCallOn = remember { mutableStateOf(false) }
    val waiterCallBusy = remember { mutableStateOf(false) }

    // Shared by the subdomain request and the style save.
    val busy = remember { mutableStateOf(false) }
    // Tables of the current branch, loaded only once the site is live.
    val tables = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Key of the LaunchedEffect; incrementing it from the refresh button or onRetry restarts the
    // load.
    val tick = remember { mutableStateOf(0) }

    // Compose cancels a running load when the key changes and starts a new one, so repeated taps
    // never run two loads at once.
    LaunchedEffect(tick.value) {
        val s = SetSite.load()
        // On failure the mirrored switch values keep whatever they held before, and DLoad gets the
        // failure together with its retry.
        if (s == null) { state.value = Loadable.Failed(tr("error_no_connection")); return@LaunchedEffect }
        // The two flags treat a missing value differently: catAllEnabled null counts as on because
        // only an explicit false turns it off, and waiterCall null counts as off (see the next
        // line).
        style.value = s.style; cartOn.value = s.cartEnabled; catAllOn.value = s.catAllEnabled != false
        waiterCallOn.value = s.waiterCall == true
        // The mirrors are written before Loaded, so the content's first render from this result
        // already shows the loaded switch values.
        state.value = Loadable.Loaded(s)
        // Tables load only after the record is shown, and only for a live site with a positive
        // branch id; otherwise the list keeps its previous value, which starts empty.
        if (s.live && ctx.branchId > 0) {
            tables.value = Api.get("panel/table-list", mapOf("branch_id" to ctx.branchId)).json.objs()
        }
    }

    // Null while loading or after a failure, so the lead text stays visible in those states.
    val site = (state.value as? Loadable.Loaded)?.value

    DPage(
        wt("subdomain_heading"),
        if (site?.live == true) null else wt("subdomain_lead"),
        actions = { DButton(wt("mon_refresh"), Icons.Outlined.Refresh, onClick = { tick.value++ }) },
    ) {
        // The content receives every state holder it needs, because the action functions take them
        // as parameters instead of reading them from this scope.
        DLoad(
            state.value,
            onRetry = { tick.value++ },
            SubdomainSubdomainScreenClosure3x2(
                scope, name, busy, state, style, cartOn, cartBusy, catAllOn, catAllBusy,
                waiterCallOn, waiterCallBusy, tables,
            ),
        )
    }
}

// One style tile: selectable card with the style's preview image above its number.
@Composable
internal fun StyleOption(i: Int, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The selected tile gets a teal background and a 2dp dark border, and other tiles get a 1dp
    // plain border. The clip comes first, so the background and click area follow the rounded
    // corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (on) NQ.Teal50 else NQ.White)
            .border(if (on) 2.dp else 1.dp, if (on) NQ.TealDark else NQ.Border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The image path is built from the style number, for example i = 3 gives
        // "/media/subdomain-style-3.webp".
        SetRemoteImage(
            "/media/subdomain-style-$i.webp",
            Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(8.dp)),
            ContentScale.Crop,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(
                if (on) Icons.Outlined.RadioButtonChecked else Icons.Outlined.RadioButtonUnchecked,
                null, Modifier.size(16.dp),
                tint = if (on) NQ.TealDark else NQ.Faint,
            )
            Text("$i", style = inter(13.sp, FontWeight.SemiBold, NQ.Black))
        }
    }
}

/**
 * Same load-and-retry pattern as SubdomainScreen, but only aiEnabled is copied out, and there is
 * no refresh action.
 */
@Composable
fun AiWaiterScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Loadable<SetSite>>(Loadable.Loading) }
    val enabled = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val tick = remember { mutableStateOf(0) }

    LaunchedEffect(tick.value) {
        val s = SetSite.load()
        if (s == null) { state.value = Loadable.Failed(tr("error_no_connection")); return@LaunchedEffect }
        // Written before Loaded so the switch starts at the stored value.
        enabled.value = s.aiEnabled
        state.value = Loadable.Loaded(s)
    }

    DPage(wt("ai_waiter_heading"), wt("ai_waiter_lead")) {
        DLoad(
            state.value,
            onRetry = { tick.value++ },
            SubdomainAiWaiterScreenClosure2x2(scope, enabled, busy),
        )
    }
}

// Requests a new subdomain; names shorter than three characters are ignored.
internal fun requestSubdomain(
    scope: CoroutineScope,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
    state: MutableState<Loadable<SetSite>>,
) {
    // Length counts every character, spaces included: "ab" is dropped silently with no toast, and
    // "abc" is sent.
    if (name.value.length < 3) return
    // Set before launching, so the flag is already up on the next recomposition, before the
    // request goes out.
    busy.value = true
    scope.launch {
        val r = Api.post("panel/subdomain-create", mapOf("subdomain" to name.value))
        // Cleared before branching, so both success and failure re-enable the form.
        busy.value = false
        when (r) {
            is ApiResult.Ok -> {
                Toast.show(wt("subdomain_requested"))
                // Uses the name from the server's reply when it is non-blank, and otherwise the
                // name that was typed.
                val subdomain = r.result.obj().s("subdomain").ifBlank { name.value }
                // Replaces the cached record with a newly built SetSite instead of copying the old
                // one.
                state.value = Loadable.Loaded(SetSite(true, subdomain, false))
                SetInfo.load(true)
            }
            is ApiResult.Err -> Toast.show(r.message.ifBlank { wt("subdomain_request_failed") })
        }
    }
}

/** The create form's submit: [requestSubdomain]. */
internal fun request(
    scope: CoroutineScope,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
    state: MutableState<Loadable<SetSite>>,
) = requestSubdomain(scope, name, busy, state)

/**
 * Sends the style already stored in the style holder. The cached record changes only after
 * success.
 */
internal fun saveStyle(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    style: MutableState<Int>,
    state: MutableState<Loadable<SetSite>>,
) {
    busy.value = true
    scope.launch {
        val r = Api.post("panel/subdomain-style-update", mapOf("style" to style.value))
        busy.value = false
        if (r is ApiResult.Err) {
            Toast.show(r.message.ifBlank { wt("subdomain_style_save_failed") })
            return@launch
        }
        (state.value as? Loadable.Loaded)?.value?.let { state.value = Loadable.Loaded(it.copy(style = style.value)) }
        Toast.show(wt("subdomain_style_saved"))
        SetInfo.load(true)
    }
}

// Flips the switch at once and restores the previous value if the server refuses.
internal fun toggleWaiterCall(
    scope: CoroutineScope,
    waiterCallOn: MutableState<Boolean>,
    waiterCallBusy: MutableState<Boolean>,
    state: MutableState<Loadable<SetSite>>,
    on: Boolean,
) {
    // Captured before the flip, so a failed request restores exactly the value the user saw.
    val before = waiterCallOn.value
    waiterCallOn.value = on
    waiterCallBusy.value = true
    scope.launch {
        // The boolean goes over the wire as 1 or 0.
        val r = Api.post("panel/waiter-call-toggle", mapOf("enabled" to if (on) 1 else 0))
        waiterCallBusy.value = false
        if (r is ApiResult.Err) {
            waiterCallOn.value = before
            Toast.show(r.message.ifBlank { wt("subdomain_cart_failed") })
            return@launch
        }
        (state.value as? Loadable.Loaded)?.value?.let { state.value = Loadable.Loaded(it.copy(waiterCall = on)) }
        Toast.show(wt("wcall_saved"))
        SetInfo.load(true)
    }
}

/**
 * Same optimistic pattern as toggleWaiterCall, applied to the catAllOn holder and the record's
 * catAllEnabled field.
 */
internal fun toggleCatAll(
    scope: CoroutineScope,
    catAllOn: MutableState<Boolean>,
    catAllBusy: MutableState<Boolean>,
    state: MutableState<Loadable<SetSite>>,
    on: Boolean,
) {
    val before = catAllOn.value
    catAllOn.value = on
    catAllBusy.value = true
    scope.launch {
        val r = Api.post("panel/subdomain-cat-all-toggle", mapOf("enabled" to if (on) 1 else 0))
        catAllBusy.value = false
        if (r is ApiResult.Err) {
            catAllOn.value = before
            Toast.show(r.message.ifBlank { wt("subdomain_cart_failed") })
            return@launch
        }
        (state.value as? Loadable.Loaded)?.value?.let { state.value = Loadable.Loaded(it.copy(catAllEnabled = on)) }
        Toast.show(wt("subdomain_cart_saved"))
        SetInfo.load(true)
    }
}

/**
 * Same optimistic pattern, applied to cartOn and the record's cartEnabled field.
 */
internal fun toggleCart(
    scope: CoroutineScope,
    cartOn: MutableState<Boolean>,
    cartBusy: MutableState<Boolean>,
    state: MutableState<Loadable<SetSite>>,
    on: Boolean,
) {
    val before = cartOn.value
    cartOn.value = on
    cartBusy.value = true
    scope.launch {
        val r = Api.post("panel/subdomain-cart-toggle", mapOf("enabled" to if (on) 1 else 0))
        cartBusy.value = false
        if (r is ApiResult.Err) {
            cartOn.value = before
            Toast.show(r.message.ifBlank { wt("subdomain_cart_failed") })
            return@launch
        }
        (state.value as? Loadable.Loaded)?.value?.let { state.value = Loadable.Loaded(it.copy(cartEnabled = on)) }
        Toast.show(wt("subdomain_cart_saved"))
        SetInfo.load(true)
    }
}

/**
 * Takes no record state because AiWaiterScreen passes none. Only the enabled holder changes, and
 * it is restored on error.
 */
internal fun toggleAiWaiter(
    scope: CoroutineScope,
    enabled: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    on: Boolean,
) {
    val before = enabled.value
    enabled.value = on
    busy.value = true
    scope.launch {
        val r = Api.post("panel/ai-waiter-toggle", mapOf("enabled" to if (on) 1 else 0))
        busy.value = false
        if (r is ApiResult.Err) {
            enabled.value = before
            Toast.show(r.message.ifBlank { wt("ai_waiter_toggle_failed") })
            return@launch
        }
        // The success toast and SetInfo.load(true) run only after the error path has returned.
        Toast.show(wt("ai_waiter_toggle_saved"))
        SetInfo.load(true)
    }
}
