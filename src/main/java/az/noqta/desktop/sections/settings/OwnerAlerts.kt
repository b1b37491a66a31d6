/*
 * Builds the owner-notification settings page: the channels that reach the owner and the events
 * that trigger a message. The screen fetches the settings once per tick, keeps the server object
 * in state and copies it into an editable OAEdit draft. The save button in the header posts that
 * draft. link and unlink change the Telegram connection; link also starts one background polling
 * job, held in refreshJob so a newer link can cancel it.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Owner alerts: where the owner is told (Telegram, push, e-mail) and about which events. Loaded
 * from `panel/owner-notify-get`; the draft [OAEdit] is saved with `panel/owner-notify-save`.
 */
@Composable
fun OwnerAlertsScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Loadable<JsonObject>>(Loadable.Loading) }
    val e = remember { mutableStateOf(OAEdit()) }
    // Holds the running Telegram poll so a second link attempt can cancel it before starting
    // another.
    val refreshJob = remember { mutableStateOf<Job?>(null) }
    var busy by remember { mutableStateOf(false) }
    var tick by remember { mutableStateOf(0) }

    // Every load resets the draft from the server's answer, discarding unsaved edits.
    LaunchedEffect(tick) {
        state.value = when (val r = Api.get("panel/owner-notify-get")) {
            is ApiResult.Ok -> Loadable.Loaded(obj(r.result)).also { e.value = OAEdit.from(it.value) }
            is ApiResult.Err -> Loadable.Failed(r.message)
        }
    }

    DPage(wt("nav_owner_alerts"), wt("oa_lead"), {
        // The save button appears only after a successful load, so an empty draft can never be
        // sent.
        if (state.value is Loadable.Loaded) {
            DButton(wt("ts_save"), Icons.Outlined.Check, BtnKind.Primary, busy = busy) {
                busy = true
                scope.launch {
                    when (val r = Api.post("panel/owner-notify-save", e.value.form())) {
                        is ApiResult.Ok -> Toast.show(wt("oa_saved"))
                        is ApiResult.Err -> Toast.show(r.message)
                    }
                    // Cleared after either outcome so the button becomes usable again.
                    busy = false
                }
            }
        }
    }) {
        // Retry raises tick, which reruns the load above.
        DLoad(state.value, { tick++ }) { d ->
            DScroll {
                SetCard(Modifier.widthIn(max = 980.dp).fillMaxWidth()) {
                    // The content gets the loaded object d, and the draft and state holders it may
                    // change.
                    with(OwnerAlertsColumnContent(d, scope, e, state, refreshJob)) { Content() }
                }
            }
        }
    }
}

/** A group of setting rows, stacked. */
@Composable
internal fun OARow(content: @Composable ColumnScope.() -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = content)

/** A threshold input with its unit after it. */
@Composable
internal fun OANum(value: String, unit: String, onChange: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Keeps digits and dots only, so typing "1,5 kg" leaves "15".
        DInput(value, { v -> onChange(v.filter { it.isDigit() || it == '.' }) }, Modifier.width(110.dp), numeric = true)
        SetHint(unit)
    }
}

/** The delivery channels: Telegram with its link, and push. */
@Composable
internal fun OwnerAlertsStatusRow(
    d: JsonObject, scope: CoroutineScope, e: MutableState<OAEdit>,
    state: MutableState<Loadable<JsonObject>>, refreshJob: MutableState<Job?>,
) {
    // The Telegram row gets everything link and unlink need; the push row only touches the draft.
    Row(verticalAlignment = Alignment.CenterVertically) { OwnerAlertsOwnerAlertsScreenClosure4x2x1x1x1x1(d, scope, e, state, refreshJob)(this) }
    Row(verticalAlignment = Alignment.CenterVertically) { OwnerAlertsOwnerAlertsScreenClosure4x2x1x1x1x2(e)(this) }
}

/** The event toggles, one row each. */
@Composable
internal fun OwnerAlertsToggleRows(e: MutableState<OAEdit>) {
    val rowMod = Modifier.fillMaxWidth()
    Row(rowMod, verticalAlignment = Alignment.CenterVertically) { with(OwnerAlertsShiftRow(e)) { Content() } }
    // The cash row also gets the currency symbol from SetInfo to label its amount.
    Row(rowMod, verticalAlignment = Alignment.CenterVertically) { with(OwnerAlertsCashRow(SetInfo.symbol, e)) { Content() } }
    Row(rowMod, verticalAlignment = Alignment.CenterVertically) { CancelRowContent(e)(this) }
    Row(rowMod, verticalAlignment = Alignment.CenterVertically) { DeleteRowContent(e)(this) }
    Row(rowMod, verticalAlignment = Alignment.CenterVertically) { ReturnRowContent(e)(this) }
    Row(rowMod, verticalAlignment = Alignment.CenterVertically) { DiscountRowContent(e)(this) }
}

/** Asks for a Telegram link, opens it, and polls until the chat is linked. */
internal fun link(scope: CoroutineScope, refreshJob: MutableState<Job?>, state: MutableState<Loadable<JsonObject>>) {
    // On error only a toast is shown and no poll starts.
    scope.launch {
        when (val r = Api.post("panel/owner-notify-link")) {
            is ApiResult.Err -> Toast.show(r.message)
            is ApiResult.Ok -> {
                // Opens the link that the server returns under url.
                openUrl(s(obj(r.result), "url"))
                // Stops any earlier poll so only one runs at a time.
                refreshJob.value?.cancel()
                // The new poll runs in the same screen scope and is stored so a later link can
                // cancel it.
                refreshJob.value = scope.launch { OwnerAlertsOwnerAlertsScreenLinkClosure1x2(state)(this) }
            }
        }
    }
}

/** Unlinks the Telegram chat and shows the settings the server answers with. */
internal fun unlink(scope: CoroutineScope, state: MutableState<Loadable<JsonObject>>) {
    // On success the shown settings are replaced by the server's answer, but the OAEdit draft is
    // left as it was.
    scope.launch {
        when (val r = Api.post("panel/owner-notify-unlink")) {
            is ApiResult.Err -> Toast.show(r.message)
            is ApiResult.Ok -> state.value = Loadable.Loaded(obj(r.result))
        }
    }
}
