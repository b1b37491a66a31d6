/*
 * Renders, inside a column, a table of discount kinds taken from the JSON object x, one row per
 * key returned by kindKeys, or a padded "dr_none" hint when that list is empty.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.wt
import com.google.gson.JsonObject

// ────────── fərq növləri üzrə cədvəl + payı ──────────
internal class DiscountsScreenDiscountsScreenClosure3x1x1x1x1(private val x: JsonObject) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
    val kinds = kindKeys(x)
    if (kinds.isEmpty()) {
        SHint(wt("dr_none"), Modifier.padding(16.dp))
    } else {
    STable(
        kindCols(),
        kinds.map { k ->
            val o = o(o(x, "kinds"), k)
            // The share compares this kind's sum with x's overall total, and the same value fills
            // the numeric cell and its text, which adds a percent sign.
            val sh = share(d(o, "sum"), d(x, "total"))
            listOf(
                SCell.t(kindLabel(k)),
                SCell.int(i(o, "n")),
                SCell.money(d(o, "sum")),
                SCell.n(sh, "$sh%")
            )
        },
        compact = false
    )
    }
    }
}
