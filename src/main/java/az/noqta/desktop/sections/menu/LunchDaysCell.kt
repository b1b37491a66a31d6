/*
 * Shows a lunch's daysText as one table cell through MText, in NQ.black at size 12.5.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import az.noqta.desktop.ui.kit.NQ

internal class LunchDaysCell(private val lunch: Lunch) {
    @Composable
    operator fun invoke(cell: BoxScope) {
        MText(lunch.daysText, NQ.black, size = 12.5F)
    }
}
