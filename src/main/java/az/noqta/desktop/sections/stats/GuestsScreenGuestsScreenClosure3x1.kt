/*
 * Renders a guest-statistics panel as a composable lambda over a column scope. DLoad gets the
 * loadable state and the reload callback, and the body lays out tiles, monthly, frequency, cohort
 * and lost-guest sections in a fixed order with 14 dp gaps. The only state written is cardPhone,
 * through the callback handed to the lost-guest rows.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable

import com.google.gson.JsonElement

/** Guests panel: summary tiles, monthly and cohort tables, a visit-frequency bar chart,
 *  and the lost-guests table whose phone cells set the card phone. */
internal class GuestsScreenGuestsScreenClosure3x1(
    private val state: Loadable<out JsonElement>,
    private val reload: () -> Unit,
    private val cardPhone: MutableState<String?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) = DLoad(state, reload) { json ->
        val g = obj(json)
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The interval tile shows a dash when median_interval is absent instead of a number.
            STiles(listOf(
                wt("rp_g_total") to i(g, "total").toString(),
                wt("rp_g_active") to i(g, "active").toString(),
                wt("rp_g_churned") to "${i(g, "churned")} · ${sNum(d(g, "churn_rate"))}%",
                wt("rp_g_repeat") to "${sNum(d(g, "repeat_rate"))}%",
                wt("rp_g_interval") to (if (present(g, "median_interval")) "${sNum(d(g, "median_interval"), 1)} ${wt("rp_days_short")}" else "—"),
            ))
            SH(wt("rp_g_months"))
            STable(monthCols(), monthRows(g))
            SH(wt("rp_g_freq"))
            // Each pair maps a display label with an en dash to the plain-hyphen key read from
            // freq. For example, the label 2–3 reads the key 2-3.
            val freqs = listOf("1" to "1", "2\u20133" to "2-3", "4\u20139" to "4-9", "10+" to "10+")
            SBars(freqs.map { (label, k) ->
                val n = i(o(g, "freq"), k)
                SBar(label, n, "$n ${wt("rp_g_guests_short")}")
            }, 60.dp)
            SH(wt("rp_g_cohorts"))
            STable(cohortCols(), cohortRows(g))
            SH(wt("rp_g_lost"))
            // An empty lost list shows the none hint instead of an empty table.
            if (os(g, "lost").isEmpty()) {
                SHint(wt("pr_none"))
            } else {
                // remember keeps one callback instance across recompositions, and that callback
                // writes the string it receives into cardPhone.value.
                STable(lostCols(), lostRows(g, remember { { it: String -> cardPhone.value = it } }))
            }
            SHint(wt("rp_g_hint", i(g, "churn_days")))
        }
    }
}
