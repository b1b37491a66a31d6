/*
 * Builds the content lambda for a discounts and bonuses panel: DLoad gets the loading state and
 * reload callback, and on data lays out a spaced column. Values under the "discounts" key feed
 * summary tiles and several cards, each card's body built by a sibling closure factory. Both
 * MutableState arguments belong to the caller, so the bills fold flag and the open value outlive
 * recomposition of this lambda.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.moneyAzn
import com.google.gson.JsonElement

// Endirim/bonus paneli.
fun DiscountsScreenDiscountsScreenClosure3x1(
    state: Loadable<JsonElement>,
    reload: () -> Unit,
    showBills: MutableState<Boolean>,
    open: MutableState<String?>,
): @Composable ColumnScope.() -> Unit = {
    DLoad(state, reload) { j ->
        val d = obj(j)
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            val x = o(d, "discounts")
            // When the discounts value has size zero, all tiles, cards and the bills fold are
            // skipped, while the bonuses block below still renders.
            if (x.size() > 0) {
                STiles(
                    listOf(
                        wt("dr_t_total") to moneyAzn(d(x, "total")),
                        wt("dr_t_pct") to "${sNum(d(x, "pct"), 1)}%",
                        wt("dr_t_bills") to "${i(x, "bills_with")} / ${i(x, "bills")}",
                        wt("dr_t_revenue") to moneyAzn(d(x, "revenue")),
                    )
                )
                SCard(
                    wt("dr_by_kind"),
                    content = DiscountsScreenDiscountsScreenClosure3x1x1x1x1(x)
                )
                // The rule, person and day cards each appear only when their list is non-empty;
                // the by-kind card above has no such check.
                if (os(x, "rules").isNotEmpty()) {
                    SCard(
                        wt("dr_by_rule"),
                        content = DiscountsScreenDiscountsScreenClosure3x1x1x1x2(x)
                    )
                }
                if (os(x, "people").isNotEmpty()) {
                    SCard(
                        wt("dr_by_person"),
                        content = DiscountsScreenDiscountsScreenClosure3x1x1x1x3(x)
                    )
                }
                if (os(x, "days").isNotEmpty())
                    DaysCard(os(x, "days"))
                // Endirimli çek siyahısı — başlıqdan aç/bağla.
                val billsList = os(x, "list")
                if (billsList.isNotEmpty()) {
                    // The count in the header comes from the bills_with field, not from the length
                    // of billsList.
                    val lbl = "${wt("dr_bills")} (${i(x, "bills_with")})"
                    val shown = showBills.value
                    // remember keeps one toggle lambda across recompositions, and it reads
                    // showBills.value at click time, so each click flips the current value.
                    SFold(lbl, shown, remember {
                        {
                            showBills.value = !showBills.value
                        }
                    }, DiscountsScreenDiscountsScreenClosure3x1x1x1x5(
                        billsList,
                        open
                    ))
                }
            }
            Bonuses(
                o(
                    d,
                    "bonuses"
                )
            )
        }
    }
}
