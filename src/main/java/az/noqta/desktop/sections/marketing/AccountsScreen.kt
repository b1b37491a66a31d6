/*
 * Runs the guest-accounts screen of the marketing panel. It lists accounts from
 * "panel/guest-accounts", looks one up by phone, and opens sheets for top-up, credit limit and
 * statement. AccountsScreen keeps three nullable AccGuest holders, and a sheet shows while its
 * holder is non-null. Sheet callbacks clear the holder or pass the saved guest to after(), which
 * refreshes the search result and reloads the list. topupSubmit and limitSubmit copy the sheet's
 * fields into fresh state holders, call submitTopup or submitGuestLimit, and then report the final
 * busy and error values back to the sheet.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.b
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.core.s
import az.noqta.desktop.core.d
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DError
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Balance top-up / debt collection, credit limit and the ledger statement of guest accounts.
 */
@Composable
fun AccountsScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    // Each holder is kept both as a State object and as a delegated var. The State objects go to
    // AccountsScreenContent so it can read and set them, and the vars are used in this function.
    val foundState = remember { mutableStateOf<AccGuest?>(null) }
    var found by foundState
    val findErrorState = remember { mutableStateOf<String?>(null) }
    var findError by findErrorState
    val topupState = remember { mutableStateOf<AccGuest?>(null) }
    var topup by topupState
    val limitOfState = remember { mutableStateOf<AccGuest?>(null) }
    var limitOf by limitOfState
    val statementOfState = remember { mutableStateOf<AccGuest?>(null) }
    var statementOf by statementOfState

    // The key is Unit, so the load is not restarted by recomposition. Inside the block,
    // MktPanelInfo.load() is awaited before the list request starts.
    val (state, reload) = rememberLoad(Unit) {
        MktPanelInfo.load()
        Api.get("panel/guest-accounts")
    }
    // Until data arrives, d is null, guests is empty and both permission flags fall back to false.
    val d = state.loaded?.obj()
    val guests = d?.os("guests")?.map { AccGuest.of(it) }.orEmpty()
    val canTopup = d?.b("can_topup") ?: false
    val canLimit = d?.b("can_limit") ?: false

    // found is replaced only when it is the same guest that was just saved, so an open search
    // result shows the new balance. A different or absent result is left untouched, and the list
    // is reloaded either way.
    fun after(g: AccGuest) {
        if (found?.id == g.id) found = g
        reload()
    }

    // The old result and error are cleared before any check, so a new search never shows stale
    // output. An empty field stops here without a request.
    fun find() {
        found = null
        findError = null
        if (phone.isEmpty()) return
        scope.launch {
            // The field holds digits without the country prefix, and the query sends "994"
            // followed by them.
            when (val r = Api.get("panel/guest-accounts", mapOf("phone" to "994$phone"))) {
                is ApiResult.Ok -> {
                    val g = r.result.obj().o("guest")
                    // A response whose guest object is empty means no match: found stays null and
                    // no error is set.
                    if (g.size() > 0) found = AccGuest.of(g)
                }
                is ApiResult.Err -> findError = r.message
            }
        }
    }

    DPage(
        title = wt("nav_accounts"),
        lead = wt("ac_lead"),
        actions = {
            MktPhoneField("", phone, { phone = it }, Modifier.width(220.dp), onEnter = { find() })
            DButton(wt("ac_find"), icon = Icons.Outlined.Search) { find() }
            DExportButton(
                "client-accounts",
                headers = listOf(wt("gp_guest"), wt("guests_col_phone"), wt("gp_balance"), wt("gp_limit"), wt("gp_available")),
            ) {
                // The export uses the loaded list, not the search result. Each amount gets two
                // decimals with Locale.US, so 12.5 becomes "12.50" whatever the system locale is.
                guests.map {
                    listOf(
                        it.name, it.phone,
                        "%.2f".format(Locale.US, it.balance),
                        "%.2f".format(Locale.US, it.limit),
                        "%.2f".format(Locale.US, it.available),
                    )
                }
            }
        },
    ) {
        DLoad(state, reload) {
            // The content is drawn only once the response has been read into d.
            if (d == null) return@DLoad
            // The holders are passed as State objects so the content can set topup, limitOf or
            // statementOf. That opens the matching sheet declared after DPage.
            AccountsScreenContent(d, guests, findErrorState, foundState, canTopup, canLimit, topupState, limitOfState, statementOfState)(it)
            val unlimited = d.b("unlimited_credit")
            // The first true branch wins. Modules off outranks a missing seller, which outranks
            // unlimited credit. Example: modules on, salesmen present, unlimited false, canTopup
            // true and canLimit false gives "ac_ready_topup".
            MktNote(when {
                !d.b("modules_enabled") -> wt("ac_off")
                d.os("salesmen").isEmpty() -> wt("ac_no_seller")
                unlimited -> wt("ac_unlimited")
                canTopup && canLimit -> wt("ac_ready_full")
                canTopup -> wt("ac_ready_topup")
                canLimit -> wt("ac_ready_limit")
                else -> wt("ac_ready_view")
            })
            MktCap(
                wt("ac_cap") + "\n" +
                    wt("ac_cap_statement") + "\n" +
                    wt("ac_cap_limit") + "\n" +
                    wt("ac_cap_ledger")
            )
        }
    }

    // The sheets sit outside DPage and appear only while their holder is set. Closing sets the
    // holder back to null. On success a toast shows the new balance and after() refreshes the
    // data.
    topup?.let { g ->
        TopupSheet(g, ctx.branchId, { topup = null }) { done ->
            Toast.show(wt("ac_done") + " · " + wt("ac_balance") + " " + Mkt.money(done.balance))
            after(done)
        }
    }
    limitOf?.let { g ->
        LimitSheet(g, { limitOf = null }) { done ->
            Toast.show(wt("ac_limit_saved"))
            after(done)
        }
    }
    statementOf?.let { g -> StatementSheet(g) { statementOf = null } }
}

@Composable
internal fun TopupSheet(g: AccGuest, branchId: Int, onClose: () -> Unit, onDone: (AccGuest) -> Unit) {
    val scope = rememberCoroutineScope()
    // If the guest owes money, the amount starts at the debt's absolute value, so a balance of
    // -35.5 fills "35.50". Otherwise it starts blank, and the title below switches wording on the
    // same test.
    var amount by remember { mutableStateOf(if (g.balance < 0) "%.2f".format(Locale.US, kotlin.math.abs(g.balance)) else "") }
    var method by remember { mutableStateOf("cash") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val title = if (g.balance < 0) wt("ac_pay_debt") else wt("ac_topup")
    DSheet(
        title = title + " · " + g.title,
        onClose = onClose,
        onSubmit = {
            busy = true
            error = null
            scope.launch {
                // busy is set before launch so the sheet shows it during the request. The lambdas
                // read the fields when topupSubmit calls them, at submit time.
                topupSubmit(g, branchId, { amount }, { method }, { note }, { busy = it }, onDone, onClose) { error = it }
            }
        },
        submit = title,
        width = 560.dp,
        busy = busy,
        error = error,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("ac_amount"), amount, { amount = it }, Modifier.weight(1f), mono = true)
            DPicker(
                wt("gc_method"),
                listOf("cash" to wt("order_payment_method_cash"), "card" to wt("order_payment_method_card")),
                method, { method = it }, Modifier.weight(1f),
            )
        }
        // Input beyond 200 characters is dropped as it is typed.
        DField(wt("ac_c_note"), note, { note = it.take(200) }, Modifier.fillMaxWidth(), placeholder = wt("ac_note_ph"))
    }
}

@Composable
internal fun LimitSheet(g: AccGuest, onClose: () -> Unit, onDone: (AccGuest) -> Unit) {
    val scope = rememberCoroutineScope()
    // The field starts from the guest's current limit formatted by Mkt.num.
    var limit by remember { mutableStateOf(Mkt.num(g.limit)) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    DSheet(
        title = wt("ac_limit") + " · " + g.title,
        onClose = onClose,
        onSubmit = {
            busy = true
            error = null
            scope.launch {
                limitSubmit(g, { limit }, { busy = it }, onDone, onClose) { error = it }
            }
        },
        submit = wt("ac_set_limit"),
        width = 500.dp,
        busy = busy,
        error = error,
    ) {
        DField(wt("ac_limit"), limit, { limit = it }, Modifier.width(200.dp), mono = true)
        MktHint(wt("ac_limit_hint"))
    }
}

@Composable
internal fun StatementSheet(g: AccGuest, onClose: () -> Unit) {
    // The retry button increments tick, and because LaunchedEffect is keyed on it, the request
    // runs again.
    var tick by remember { mutableStateOf(0) }
    var state by remember { mutableStateOf<Loadable<List<JsonObject>>>(Loadable.Loading) }
    // Reloads whenever the retry counter changes
    LaunchedEffect(tick) {
        // The whole state is replaced by the new result. It is not reset to Loading first, so a
        // retry keeps the previous Failed view until the response lands.
        state = load(Api.get("panel/guest-account-moves", mapOf("guest_id" to g.id))) { it.obj().os("moves") }
    }
    DSheet(
        title = wt("ac_statement") + " · " + g.title,
        onClose = onClose,
        width = 800.dp,
    ) {
        when (val s = state) {
            is Loadable.Loading -> Box(Modifier.fillMaxWidth().height(100.dp)) { DLoading() }
            is Loadable.Failed -> Box(Modifier.fillMaxWidth().height(200.dp)) { DError(s.message) { tick++ } }
            is Loadable.Loaded -> {
                // A loaded but empty list shows a hint instead of an empty table.
                if (s.value.isEmpty()) {
                    MktHint(wt("ac_no_moves"))
                } else {
                    MktTable(
                        rows = s.value,
                        cols = listOf(
                            MktCol(wt("ac_c_time"), w = 1.1f) { Text(it.s("created_at")) },
                            MktCol(wt("ac_c_what"), w = 1.4f) { Text(it.s("title")) },
                            MktCol(wt("ac_c_sum"), w = 0.9f, mono = true) { m ->
                                val v = m.d("amount")
                                // Only amounts above zero get an added "+". For 20, the text is
                                // "+" followed by Mkt.money(20), while zero and negatives are
                                // shown as Mkt.money returns them.
                                Text("${if (v > 0) "+" else ""}${Mkt.money(v)}")
                            },
                            MktCol(wt("ac_c_note"), w = 1.3f) { Text(it.s("note")) },
                            MktCol(wt("ac_c_by"), w = 1.0f) { m -> Text(m.s("created_by").ifEmpty { m.s("channel") }) },
                        ),
                    )
                }
            }
        }
    }
}

/** A balance in red below zero, else green. */
@Composable
internal fun BalanceAmountCell(balance: Double) = MktText(Mkt.money(balance), tone = if (balance < 0) NQ.red else NQ.green, mono = true)

/** The top-up submit with the sheet's fields read at call time. */
internal suspend fun topupSubmit(
    g: AccGuest, branchId: Int, amount: () -> String, method: () -> String, note: () -> String,
    busy: (Boolean) -> Unit, onDone: (AccGuest) -> Unit, onClose: () -> Unit, error: (String?) -> Unit,
) {
    // The holders start as busy true and no error, and submitTopup writes into them. The values
    // are copied back only after the suspend call returns, so the sheet sees just the final busy
    // and error. The field values are captured once, so edits made during the request are not
    // sent.
    val b = mutableStateOf(true); val e = mutableStateOf<String?>(null)
    submitTopup(g, branchId, mutableStateOf(amount()), mutableStateOf(method()), mutableStateOf(note()), b, onDone, onClose, e)
    busy(b.value); error(e.value)
}

/** The limit submit with the field read at call time. */
internal suspend fun limitSubmit(
    g: AccGuest, limit: () -> String, busy: (Boolean) -> Unit, onDone: (AccGuest) -> Unit, onClose: () -> Unit, error: (String?) -> Unit,
) {
    val b = mutableStateOf(true); val e = mutableStateOf<String?>(null)
    // The limit text is read once before the call. As with top-up, the final busy and error values
    // reach the sheet only after submitGuestLimit returns.
    submitGuestLimit(g, mutableStateOf(limit()), b, onDone, onClose, e)
    busy(b.value); error(e.value)
}
