package az.noqta.desktop.sections.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.b
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.tr
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.staff.fiscal.RunResult
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DBadge
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/** Fiscal register of the branch: status, settings, device tools and the document log. */
@Composable
fun FiscalScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<JsonObject?>(null) }
    val loadState = remember { mutableStateOf<Loadable<Unit>>(Loadable.Loading) }
    val form = remember { FForm() }
    val configured = remember { mutableStateOf(false) }
    val docs = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val saving = remember { mutableStateOf(false) }
    // A finished tool run bumps tick, which loads status and documents again.
    val tick = remember { mutableStateOf(0) }
    LaunchedEffect(tick.value) { FiscalScreenFiscalScreenClosure1x1x1(ctx.branchId, status, loadState, form, configured, docs)(this) }
    DPage(ctx.title) {
        DLoad(loadState.value, { tick.value += 1 }) {
            FiscalScreenFiscalScreenClosure3x2(status, form, scope, ctx.branchId, saving, configured, tick, docs)(it)
        }
    }
}

/** Label of a fiscal operation code. */
internal fun kindLabel(op: String): String = tr("fiscal_kind_$op")

private val PROVIDERS = listOf("smartone", "caspos", "ekassam_v0", "ekassam_v1", "nba", "omnicashier")

@Composable
internal fun StatusCard(st: JsonObject?) = FinCard(tr("fiscal_title"), st?.sn("provider")?.let { tr("fiscal_provider_$it") }) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val on = st?.b("enabled") == true
        DBadge(tr("fiscal_enabled"), if (on) NQ.SoftGreen else NQ.grayLight, if (on) NQ.Green else NQ.gray)
        if (st?.b("test") == true) DBadge(tr("fiscal_test_device"), NQ.SoftAmber, NQ.AmberText)
        DBadge(tr(if (st?.s("fiscal_mode") == "selective") "fiscal_mode_selective" else "fiscal_mode_all"))
    }
}

@Composable
internal fun SettingsForm(f: FForm, saving: Boolean, onSave: () -> Unit) {
    DPicker(tr("fiscal_provider"), PROVIDERS.map { it to tr("fiscal_provider_$it") }, f.provider, { f.provider = it })
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        DField(tr("fiscal_host"), f.host, { f.host = it }, Modifier.weight(1f))
        DField(tr("fiscal_port"), f.port, { f.port = it }, Modifier.width(110.dp), numeric = true)
    }
    DField(tr("fiscal_path"), f.path, { f.path = it })
    DField(tr("fiscal_username"), f.username, { f.username = it })
    DField(tr("fiscal_password"), f.password, { f.password = it }, password = true, note = if (f.hasPassword) tr("fiscal_secret_saved") else null)
    DField(tr("fiscal_merchant_id"), f.merchantId, { f.merchantId = it }, note = if (f.hasMerchant) tr("fiscal_secret_saved") else null)
    DField(tr("fiscal_key"), f.key, { f.key = it }, note = if (f.hasKey) tr("fiscal_secret_saved") else null)
    DField(tr("fiscal_cashier"), f.cashier, { f.cashier = it })
    DField(tr("fiscal_department"), f.department, { f.department = it })
    DPicker(tr("fiscal_mode_label"), listOf("all" to tr("fiscal_mode_all"), "selective" to tr("fiscal_mode_selective")), f.mode, { f.mode = it })
    DSwitch(tr("fiscal_enabled"), f.enabled, { f.enabled = it })
    DSwitch(tr("fiscal_test_device"), f.test, { f.test = it })
    DButton(tr("fiscal_save"), kind = BtnKind.Primary, loading = saving, onClick = onSave)
}

/** Device checks through the relay: each runs one operation and shows how it ended. */
@Composable
internal fun FiscalTools(bid: Int, provider: String, host: String, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<String?>(null) }
    Text("${tr("fiscal_provider_$provider")} · $host", style = inter(12.5.sp, color = NQ.gray))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("info" to "fiscal_test_connection", "shift_status" to "fiscal_shift_status", "open_shift" to "fiscal_open_shift",
            "close_shift" to "fiscal_close_shift", "x_report" to "fiscal_x_report").forEach { (op, key) ->
            DButton(tr(key), enabled = busy == null, loading = busy == op, onClick = {
                busy = op
                scope.launch {
                    result = when (val r = FiscalCoordinator.run(op, bid)) {
                        is RunResult.Done -> if (r.outcome.ok == true) tr("fiscal_report_done")
                            else r.outcome.message?.takeIf { it.isNotBlank() } ?: tr("fiscal_err_unexpected")
                        is RunResult.Failed -> r.message
                    }
                    busy = null; onDone()
                }
            })
        }
    }
    result?.let { Text(it, style = inter(13.sp, color = NQ.text2)) }
}
