/*
 * Shows a lunch's price as one table cell, passed through cur first, in semibold NQ.black.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import az.noqta.desktop.ui.kit.NQ

internal class LunchPriceCell(private val lunch: Lunch) {
    @Composable
    operator fun invoke(cell: BoxScope) {
        // Only this cell sets tabular to true and passes no explicit size.
        MText(
            cur(lunch.price),
            NQ.black,
            weight = FontWeight.SemiBold,
            tabular = true
        )
    }
}
