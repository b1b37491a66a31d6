/*
 * Lays out one ingredient as a column with a top row holding the name and, for semi-finished
 * items, a tag, and then a detail line. Both extra parts check ing.isSemi, so any other ingredient
 * shows only its name.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * Ячейка названия ингредиента: имя, бейдж полуфабриката и строка выхода/себестоимости.
 */
@Composable
internal fun BoxScope.IngredientCell(ing: Ing) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                ing.name,
                style = inter(
                    13.sp,
                    FontWeight.SemiBold,
                    NQ.black
                ),
                maxLines = 2
            )
            // The tag's text key and accent colour both follow semiExpand: true gives
            // "semi_badge_expand" in NQ.blue, and false gives "semi_badge_produce" in NQ.tealDark.
            if (ing.isSemi) {
                MTag(
                    text = wtp(if (ing.semiExpand) "semi_badge_expand" else "semi_badge_produce"),
                    accent = if (ing.semiExpand) NQ.blue else NQ.tealDark
                )
            }
        }
        if (ing.isSemi) {
            // A null semiYield prints a dash, so the line still appears, and ing.unit follows both
            // the yield and the cost.
            val yieldStr = ing.semiYield?.let { mq(it) } ?: "—"
            Text(
                "${wt("semi_yield_label")}: $yieldStr ${ing.unit} · ${wt("semi_cost_label")}: ${cur(ing.cost)} / ${ing.unit}",
                style = inter(11.5.sp, color = NQ.gray)
            )
        }
    }
}
