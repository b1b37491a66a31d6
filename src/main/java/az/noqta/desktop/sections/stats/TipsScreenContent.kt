/*
 * Renders the tips screen: a per-waiter tip summary from one loadable, and, once a separate pool
 * payload has any fields, a weights editor, a pay list and a by-day fold.
 * TipsScreenTipsScreenClosure4x1 hands the caller's states to a TipsScreenContent and runs its
 * ColumnScope invoke, so fold flags, typed weights, the saving flag and the chosen payment all
 * live with the caller. Weight text is kept as typed, turned into numbers only on save, sent
 * through tipsSetWeights, and tick is incremented on success and on retry. Pay buttons only store
 * the chosen employee in pay.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own; each MutableState belongs to the caller and is read and written
 * during composition or from click handlers.
 */
internal class TipsScreenContent(
    private val state: Loadable<JsonElement>,
    private val reload: () -> Unit,
    private val poolState: Loadable<JsonElement>,
    private val tick: MutableState<Int>,
    private val showWeights: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val weights: MutableState<Map<String, String>>,
    private val saving: MutableState<Boolean>,
    private val pay: MutableState<Pair<JsonObject, String>?>,
    private val showDays: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The retry lambda is remembered per reload instance, and it increments tick before
        // calling reload.
        DLoad(state, onRetry = remember(reload) { { tick.value++; reload() } }) { j -> TipsWaiters(obj(j)) }
        // Stays null until poolState has loaded, and a loaded pool with no fields also skips every
        // section below.
        val p = poolState.loaded?.let { obj(it) }
        // The pool sections are only shown once the pool has data
        if (p != null && p.size() > 0) {
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(wt("tp_title"), style = inter(17.sp, FontWeight.Bold, NQ.black))
                SHint(wt("tp_lead"))
            }
            // The notice appears only for a positive amount, so zero or negative unassigned tips
            // show nothing.
            val unassigned = d(p, "unassigned")
            if (unassigned > 0) DNotice(wt("tp_unassigned", moneyAzn(unassigned)), false)
            val canConfig = b(p, "can_config")

            // Formul
            SFold(
                wt("tp_weights"),
                showWeights.value,
                remember { { showWeights.value = !showWeights.value } },
            ) {
                // Without can_config the weight fields stay editable and only the save button
                // below is disabled.
                if (!canConfig) SHint(wt("tp_no_config"))
                val elig = os(p, "employees")
                if (elig.isEmpty()) SHint(wt("tp_no_eligible"))
                else elig.forEach { emp ->
                    val key = id(emp)
                    // The text is looked up by employee id and is blank when none is stored. Each
                    // edit assigns a new map with that key replaced, so the state sees a new
                    // value.
                    SNum(
                        getString(emp, "name"),
                        weights.value[key] ?: "",
                        { weights.value = weights.value + (key to it) },
                        "balı",
                    )
                }
                Row {
                    NPrimaryBtn(wt("tp_save"), loading = saving.value, enabled = canConfig) {
                        // Text that does not parse becomes 0.0, so "" and "1,5" both save as 0.0
                        // while "1.5" saves as 1.5. Only ids whose field was edited are in the
                        // map.
                        val map = weights.value.mapValues { it.value.toDoubleOrNull() ?: 0.0 }
                        scope.launch {
                            // saving is also passed to tipsSetWeights, and the save button shows
                            // loading while it is true.
                            saving.value = true
                            tipsSetWeights(map, saving).onSuccess {
                                Toaster.success(wt("tp_saved"))
                                // Incrementing tick happens only when the save succeeds.
                                tick.value++
                            }.onFailure { Toaster.error(it.message ?: wt("tp_err")) }
                            // Runs after either outcome, so the button leaves its loading state on
                            // both success and failure.
                            saving.value = false
                        }
                    }
                }
            }

            // Ödəniş
            val emps = os(p, "employees")
            // A missing can_pay flag hides the pay button in every row below.
            val canPay = b(p, "can_pay")
            SCard(wt("tp_title")) {
                if (!canPay) SHint(wt("tp_no_pay"))
                if (emps.isEmpty()) SHint(wt("tp_no_eligible"))
                else emps.forEach { emp ->
                    val name = getString(emp, "name")
                    // When the card is blank, the row shows only the name.
                    val card = getString(emp, "card")
                    // The name column takes weight 1f, which pushes the button to the right edge.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(name, style = inter(13.sp, FontWeight.Medium, NQ.black))
                            // A card like "4169 7388 1234 5678" is shown as "•••• 5678".
                            if (card.isNotEmpty()) Text(
                                maskCard(card), style = inter(11.sp, color = NQ.gray500),
                            )
                        }
                        // pay holds the employee object and the payout method the sheet starts with
                        // (cash); without can_pay a grey label stands in for the button.
                        if (canPay) NBtn("Ödə") { pay.value = emp to "cash" }
                        else Text("Ödə", style = inter(13.sp, color = NQ.gray400))
                    }
                }
            }

            // Günlük bölgü
            SFold(wt("tp_by_day"), showDays.value, remember { { showDays.value = !showDays.value } }, TipsDaysContent(p))
        }
    }
}

/** The tips screen's scroll content. */
internal fun TipsScreenTipsScreenClosure4x1(
    state: Loadable<JsonElement>, reload: () -> Unit, poolState: Loadable<JsonElement>, tick: MutableState<Int>,
    showWeights: MutableState<Boolean>, scope: CoroutineScope, weights: MutableState<Map<String, String>>,
    saving: MutableState<Boolean>, pay: MutableState<Pair<JsonObject, String>?>, showDays: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    val col = this
    with(TipsScreenContent(state, reload, poolState, tick, showWeights, scope, weights, saving, pay, showDays)) { col.invoke() }
}

/** Tips by waiter: the totals and one row a waiter. */
@Composable
internal fun TipsWaiters(t: JsonObject) {
    // The three tiles read the cash, card and total numbers from the summary object.
    STiles(listOf(wt("tips_cash") to moneyAzn(d(t, "cash")), wt("tips_card_owed") to moneyAzn(d(t, "card")),
        wt("tips_total") to moneyAzn(d(t, "total"))))
    // Builds one row per entry in waiters, and each row lists name, bill count, cash, card and a
    // bold total.
    STable(waiterCols(), os(t, "waiters").map { w ->
        listOf(SCell.t(getString(w, "waiter")), SCell.int(az.noqta.desktop.core.i(w, "bills")), SCell.money(d(w, "cash")),
            SCell.money(d(w, "card")), SCell.money(d(w, "total"), bold = true))
    }, empty = wt("tips_empty"))
}

/** Saves the pool weights, one `weights[<employee id>]` field each. */
internal suspend fun tipsSetWeights(map: Map<String, Double>, saving: MutableState<Boolean>): Result<Unit> =
    when (val r = TipsScreenTipsScreenClosure4x1x4x1x2x1x1(map.entries.associate { "weights[${it.key}]" to sNum(it.value) }, saving)()) {
        is az.noqta.desktop.core.ApiResult.Err -> Result.failure(Exception(r.message))
        else -> Result.success(Unit)
    }

/**
 * Reads a string field through the core s helper.
 */
internal fun getString(o: JsonObject, key: String): String = az.noqta.desktop.core.s(o, key)
/**
 * The key is the one both the weight map and tipsSetWeights use for an employee.
 */
internal fun id(o: JsonObject): String = az.noqta.desktop.core.s(o, "id")

/** A card number with all but its last four digits hidden. */
internal fun maskCard(card: String): String = "•••• " + card.filter { it.isDigit() }.takeLast(4)

/** A number field with a unit after it. */
@Composable
internal fun SNum(label: String, value: String, onChange: (String) -> Unit, unit: String) =
    az.noqta.desktop.ui.kit.DField(label, value, onChange, numeric = true, note = unit)

/**
 * Forwards loading and enabled to a primary DButton.
 */
@Composable
internal fun NPrimaryBtn(text: String, loading: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) =
    az.noqta.desktop.ui.kit.DButton(text, kind = az.noqta.desktop.ui.kit.BtnKind.Primary, enabled = enabled, loading = loading, onClick = onClick)

/**
 * Default-kind DButton with only text and click.
 */
@Composable
internal fun NBtn(text: String, onClick: () -> Unit) = az.noqta.desktop.ui.kit.DButton(text, onClick = onClick)

/** Outcome toasts. */
internal object Toaster {
    // Both toast kinds call the same Toast.show, so success and error look alike.
    fun success(text: String) = az.noqta.desktop.ui.kit.Toast.show(text)
    fun error(text: String) = az.noqta.desktop.ui.kit.Toast.show(text)
}
