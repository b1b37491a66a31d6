/*
 * Renders a non-compact table of discount rules from the "rules" array of the JSON object x. Each
 * rule becomes one row with its kind label, its name, its count n and its summed amount.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

// ────────── promosiya/endirim qaydaları cədvəli ──────────
internal class DiscountsScreenDiscountsScreenClosure3x1x1x1x2(private val x: JsonObject) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
    STable(
        ruleCols(),
        os(x, "rules").map { r ->
            listOf(
                SCell.t(kindLabel(s(r, "kind"))),
                SCell.t(s(r, "name")),
                SCell.int(i(r, "n")),
                SCell.money(d(r, "sum"))
            )
        },
        compact = false
    )
    }
}
