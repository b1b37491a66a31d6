/*
 * Renders a table of discounted bills, one row per bill object, and turns a row click into a
 * choice of which bill to open. The caller supplies both the bills list and the shared open state.
 * A click writes the chosen bill's id, as a string, into open.value, where other code observing
 * that state can react.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.NQ
import com.google.gson.JsonObject

// ────────── fərqli satışlar (klikdə qəbzin id-si seçilir) ──────────
internal class DiscountsScreenDiscountsScreenClosure3x1x1x1x5(
    private val bills: List<JsonObject>,
    private val open: MutableState<String?>
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
    STable(
        billCols(),
        bills.map { b ->
            listOf(
                SCell.n(d(b, "id"), "#${i(b, "id")}"),
                SCell.t(sAt(s(b, "at"))),
                SCell.t(s(b, "name")), SCell.t(s(b, "employee")),
                SCell.t(billKinds(b)),
                SCell.money(d(b, "gross")),
                SCell.money(d(b, "discount"), c = NQ.red),
                SCell.money(d(b, "total"), strong = true),
                SCell.t(billReason(b))
            )
        },
        onRowClick = remember(bills) { { open.value = i(bills[it], "id").toString() } },
        compact = false
    )
    }
}
