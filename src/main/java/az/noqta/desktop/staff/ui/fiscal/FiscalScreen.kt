/*
 * Shows and drives the fiscal device setup for one branch. A LaunchedEffect keyed on branchId
 * loads the saved config into per-field MutableState holders, then fetches the document list, and
 * only after that clears the loading flag. The two-column layout passes the state holders
 * themselves, not their values, to the settings and tools cards. Tool runs go through runSingle or
 * runFieldTest, then step, then FiscalCoordinator.run. busyLabel serves as both the busy lock and
 * the progress text, log collects the result lines, and docs is refreshed through loadDocs after a
 * run.
 */
package az.noqta.desktop.staff.ui.fiscal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.remote.FiscalDocRow
import az.noqta.desktop.staff.data.remote.FiscalOutcome
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.staff.fiscal.RunResult
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Экран фискализации филиала: настройки, инструменты проверки устройства
 * (через [FiscalCoordinator]) и недавние фискальные операции.
 */
@Composable
fun FiscalScreen(branchId: Int, onBack: () -> Unit) {
    val repo = StaffNet.repository
    // The scope belongs to this composable, so coroutines launched by runSingle and runFieldTest
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Stays true until both the config request and the document request have finished, so the
    // cards never render with half-loaded defaults.
    var loading by remember { mutableStateOf(true) }
    // Поля настройки — заполняются из сохранённого конфига.
    val provider = remember { mutableStateOf("smartone") }
    // Text fields hold strings; port is turned from the config's number into text and left empty
    // when absent.
    val host = remember { mutableStateOf("") }
    val port = remember { mutableStateOf("") }
    val path = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val merchantId = remember { mutableStateOf("") }
    val cashier = remember { mutableStateOf("") }
    val department = remember { mutableStateOf("") }
    val testDevice = remember { mutableStateOf(false) }
    val enabled = remember { mutableStateOf(true) }
    val fiscalMode = remember { mutableStateOf("all") }
    // Флаги «значение уже сохранено» из конфига; сами значения не загружаются.
    val hasMerchant = remember { mutableStateOf(false) }
    val hasPassword = remember { mutableStateOf(false) }
    val key = remember { mutableStateOf("") }
    val hasKey = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Becomes true only when the config request succeeds with non-null data, and it gates the
    // tools card.
    val configured = remember { mutableStateOf(false) }
    // Начальное значение — из [FiscalCoordinator.autoFiscalOnline].
    val autoFiscal = remember { mutableStateOf(FiscalCoordinator.autoFiscalOnline) }

    // Состояние инструментов: busyLabel — текущий шаг, log — строки
    // результата, docs — список фискальных документов.
    val busyLabel = remember { mutableStateOf<String?>(null) }
    // A snapshot list, so each appended line recomposes at once; every run clears it first.
    val log = remember { mutableStateListOf<String>() }
    val docs = remember { mutableStateOf<List<FiscalDocRow>>(emptyList()) }

    // Keyed on branchId, so switching branch restarts the load and cancels one still in flight.
    LaunchedEffect(branchId) {
        // Success with null data leaves every field at its default and configured false; an Error
        // only shows a toast and still falls through to the docs load.
        when (val r = repo.fiscalConfigGet(branchId)) {
            is ApiResult.Success -> r.data?.let { c ->
                configured.value = true
                provider.value = c.provider ?: "smartone"
                host.value = c.host ?: ""
                port.value = c.port?.toString() ?: ""
                path.value = c.path ?: ""
                username.value = c.username ?: ""
                cashier.value = c.cashier ?: ""
                department.value = c.department_name ?: ""
                testDevice.value = c.test == true
                // enabled treats null as on and only an explicit false disables it, whereas test
                // needs an explicit true.
                enabled.value = c.enabled != false
                // Any fiscal_mode other than exactly "selective", including null, is normalized to
                // "all".
                fiscalMode.value = if (c.fiscal_mode == "selective") "selective" else "all"
                hasMerchant.value = c.has_merchant_id == true
                hasPassword.value = c.has_password == true
                hasKey.value = c.has_key == true
            }
            is ApiResult.Error -> Toast.show(r.message)
        }
        // A failed document request is ignored, leaving docs empty, which hides the
        // recent-operations card.
        loadDocs(repo, branchId) { docs.value = it }
        loading = false
    }

    Column(
        Modifier.fillMaxSize().background(NQ.bg)
    ) {
        StaffTopBar(tr("fiscal_title"), onBack = onBack)
        if (loading) {
            DLoading()
        } else {
            DScroll {
                // Две колонки: слева настройки, справа — инструменты и
                // недавние операции.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    DCard(
                        title = tr("fiscal_settings"), modifier = Modifier.weight(1f),
                        content = { FiscalScreenFiscalScreenClosure2x1x1x1(
                            scope, repo, branchId,
                            provider, host, port,
                            merchantId, hasMerchant,
                            key, hasKey,
                            path, username, password, hasPassword,
                            cashier, department, fiscalMode,
                            enabled, testDevice, autoFiscal,
                            saving, configured,
                        ).invoke(this) },
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // The tools card appears only while configured is true.
                        if (configured.value) {
                            DCard(
                                title = tr("fiscal_tools"),
                                content = { FiscalScreenFiscalScreenClosure2x1x1x2x1(
                                    scope, branchId, repo,
                                    log,
                                    busyLabel, docs,
                                    provider, host,
                                ).invoke(this) },
                            )
                        }
                        // Hidden while the list is empty, which includes the case where loading
                        // the documents failed.
                        if (docs.value.isNotEmpty()) {
                            DCard(
                                title = tr("fiscal_recent"),
                                content = { FiscalScreenFiscalScreenClosure2x1x1x2x2(docs).invoke(this) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Локализованный ярлык для кода фискальной операции. */
internal fun fiscalKindLabel(code: String): String = when (code) {
    "drawer" -> tr("fiscal_kind_drawer")
    "shift_status" -> tr("fiscal_shift_status")
    "open_shift" -> tr("fiscal_open_shift")
    "close_shift" -> tr("fiscal_close_shift")
    "test_sale" -> tr("fiscal_kind_test_sale")
    "test_refund" -> tr("fiscal_kind_test_refund")
    "deposit" -> tr("fiscal_kind_deposit")
    "withdraw" -> tr("fiscal_kind_withdraw")
    "x_report" -> tr("fiscal_x_report")
    "refund" -> tr("fiscal_kind_refund")
    "sale" -> tr("fiscal_kind_sale")
    "info" -> tr("fiscal_kind_info")
    else -> code
}

/** Поля из data ответа для краткой сводки: company_name + state + shift_open. */
private fun describeField(o: FiscalOutcome, name: String): String? =
    o.data?.get(name)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString

/**
 * Joins whichever of company_name, state and shift_open are JSON primitives, separated by commas.
 * For example, data {company_name:"X", shift_open:true} gives "X, shift_open=true". Returns an
 * empty string when none are present, and step then drops it.
 */
private fun describe(o: FiscalOutcome): String {
    return listOfNotNull(
        describeField(o, "company_name"),
        describeField(o, "state"),
        describeField(o, "shift_open")?.let { "shift_open=$it" },
    ).joinToString(", ")
}

/**
 * Only a Success result reaches onResult; errors are dropped silently, so docs keeps its previous
 * value.
 */
private suspend fun loadDocs(repo: Repository, branchId: Int, onResult: (List<FiscalDocRow>) -> Unit) {
    (repo.fiscalDocList(branchId) as? ApiResult.Success)?.let { onResult(it.data) }
}

/**
 * Выполняет одну операцию и пишет строку в лог: «OK  label (0.8s) — id …» /
 * «ERR label (0.4s) — error_type: message». [busyLabel] показывает текущий
 * шаг и по ходу обновляется на «label → /rel».
 */
private suspend fun step(
    branchId: Int,
    log: SnapshotStateList<String>,
    busyLabel: MutableState<String?>,
    label: String,
    op: String,
    amount: Int? = null,
    parent: String? = null,
): FiscalOutcome? {
    // Set again here even though callers set it, so each step of a multi-step run shows its own
    // label.
    busyLabel.value = label
    // Wall-clock timing around the whole coordinator call, including the time spent on onStep
    // progress.
    val t0 = System.currentTimeMillis()
    val r = FiscalCoordinator.run(
        op = op, branchId = branchId, amountQep = amount, parentFiscalId = parent,
        onStep = { rel -> busyLabel.value = "$label → /$rel" },
    )
    val ms = System.currentTimeMillis() - t0
    // Locale.US keeps the decimal point fixed; for example, 843 ms becomes "0.8s".
    val pretty = String.format(Locale.US, "%.1fs", ms / 1000.0)
    return when (r) {
        is RunResult.Done -> {
            val o = r.outcome
            // ok must be exactly true; a null ok is treated as failure.
            if (o.ok == true) {
                // Extras are joined with " · ": the fiscal_id cut to its first 10 characters plus
                // an ellipsis, the doc number prefixed with №, the describe summary and the
                // message. Each one is skipped when blank.
                val extra = listOfNotNull(
                    o.fiscal_id?.takeIf { it.isNotBlank() }?.let { "id ${it.take(10)}…" },
                    o.doc_number?.takeIf { it.isNotBlank() }?.let { "№$it" },
                    describe(o).takeIf { it.isNotBlank() },
                    o.message?.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                // The two spaces after OK line it up with the three-letter ERR prefix.
                log.add("OK  $label ($pretty)" + if (extra.isNotBlank()) " — $extra" else "")
                o
            } else {
                log.add("ERR $label ($pretty) — ${o.error_type}: ${o.message}")
                // Each trace entry is logged as an indented line under the error line.
                o.trace.orEmpty().forEach { log.add("    · $it") }
                // Returning null signals failure to runFieldTest, which uses it to stop after info
                // or open_shift.
                null
            }
        }
        is RunResult.Failed -> {
            // When uncertain is set, the localized fiscal_outcome_unknown text is appended in
            // brackets.
            log.add(
                "ERR $label ($pretty) — ${r.message}" +
                    if (r.uncertain) " [${tr("fiscal_outcome_unknown")}]" else ""
            )
            null
        }
    }
}

/**
 * Runs one operation: clears the log, logs a single step, then releases the busy lock and
 * refreshes docs.
 */
internal fun CoroutineScope.runSingle(
    busyLabel: MutableState<String?>,
    log: SnapshotStateList<String>,
    branchId: Int,
    repo: Repository,
    docs: MutableState<List<FiscalDocRow>>,
    label: String, op: String,
) {
    // A non-null busyLabel means a run is already in progress, so a second call returns without
    // doing anything.
    if (busyLabel.value != null) return
    // Claimed before launch, so a second call that arrives before the coroutine starts is already
    // rejected.
    busyLabel.value = label
    launch {
        log.clear()
        step(branchId, log, busyLabel, label, op)
        // Cleared before the docs refresh, so the tools unlock without waiting on the network.
        busyLabel.value = null
        loadDocs(repo, branchId) { docs.value = it }
    }
}

/** Полный полевой тест на устройстве: INFO + SHIFT_STATUS + OPEN_SHIFT +
 *  TEST_SALE + TEST_REFUND + DEPOSIT 10 + WITHDRAW 10 + X_REPORT. */
internal fun CoroutineScope.runFieldTest(
    busyLabel: MutableState<String?>,
    log: SnapshotStateList<String>,
    provider: MutableState<String>, host: MutableState<String>,
    branchId: Int,
    repo: Repository,
    docs: MutableState<List<FiscalDocRow>>,
) {
    // Uses the same busy lock as runSingle, so a single operation and the field test never run
    // together.
    if (busyLabel.value != null) return
    busyLabel.value = tr("fiscal_kind_info")
    launch {
        log.clear()
        // The header line holds the report title, provider, host and a local timestamp formatted
        // yyyy-MM-dd HH:mm:ss.
        log.add("${tr("fiscal_report_title")} · ${provider.value} · ${host.value} · ${
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        }")
        // If info fails, the lock is released and the whole test stops; docs are not refreshed on
        // this early exit.
        step(branchId, log, busyLabel, tr("fiscal_kind_info"), "info")
            ?: run { busyLabel.value = null; return@launch }
        // The shift_status result is ignored, so a failure here does not stop the test.
        step(branchId, log, busyLabel, tr("fiscal_shift_status"), "shift_status")
        // open_shift is the second hard stop: if it fails, the sale, refund, cash moves and X
        // report are not attempted.
        step(branchId, log, busyLabel, tr("fiscal_open_shift"), "open_shift")
            ?: run { busyLabel.value = null; return@launch }
        // amount = 10 is passed on as amountQep.
        val sale = step(branchId, log, busyLabel, tr("fiscal_step_test_sale"), "test_sale", amount = 10)
        // The refund runs only when the sale returned a non-blank fiscal_id, which becomes
        // parentFiscalId. A failed sale skips the refund, but the test continues.
        sale?.fiscal_id?.takeIf { it.isNotBlank() }?.let { id ->
            step(branchId, log, busyLabel, tr("fiscal_step_test_refund"), "test_refund", amount = 10, parent = id)
        }
        // Deposit and withdraw each pass 10 and run whatever the sale and refund results were.
        step(branchId, log, busyLabel, tr("fiscal_step_cash_in"), "deposit", amount = 10)
        step(branchId, log, busyLabel, tr("fiscal_step_cash_out"), "withdraw", amount = 10)
        step(branchId, log, busyLabel, tr("fiscal_x_report"), "x_report")
        // The closing marker is written only when the run reaches the end.
        log.add("— ${tr("fiscal_report_done")} —")
        busyLabel.value = null
        // On this path, docs are refreshed only after a complete run.
        loadDocs(repo, branchId) { docs.value = it }
    }
}

