/*
 * Draws a combo's summary cell inside a box. Banquet combos get a row with a badge followed by a
 * summary of what they include. All other combos show their stored summary text.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DBadge

import kotlin.jvm.functions.Function3

/**
 * Holds one combo and reads it again on each recomposition, so the cell always reflects the combo
 * passed in.
 */
internal class MenuComboMenuComboScreenClosure3x1x2x3x3(private val combo: Combo) : ComposableBridge1(), @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(cell: BoxScope) {
        if (combo.banquet) {
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DBadge(wt("banquet_tag"))
                // When allItems is set the allowed list is ignored. Otherwise each allowed item
                // adds its az, en and ru titles through mPick, and the results are joined, so two
                // items give "A, B". An empty allowed list gives an empty string.
                val summary = if (combo.allItems) {
                    wt("banquet_summary_all")
                } else {
                    combo.allowed.joinToString(", ") { item -> mPick(s(item, "title_az"), s(item, "title_en"), s(item, "title_ru")) }
                }
                MText(summary, size = 12.5f, maxLines = 3)
            }
        } else {
            MText(combo.summary, size = 12.5f, maxLines = 3)
        }
    }
}
