/*
 * Renders a non-compact table of people from the "people" array of the JSON object x. Each person
 * gets a row with their name, count n and summed amount, plus the text that reasons builds from
 * the same object.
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

// ────────── şəxslər üzrə cədvəl ──────────
internal class DiscountsScreenDiscountsScreenClosure3x1x1x1x3(private val x: JsonObject) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
    STable(
        personCols(),
        os(x, "people").map { p ->
            listOf(
                SCell.t(s(p, "name")), SCell.int(i(p, "n")),
                SCell.money(d(p, "sum")), SCell.t(reasons(p))
            )
        },
        compact = false
    )
    }
}
