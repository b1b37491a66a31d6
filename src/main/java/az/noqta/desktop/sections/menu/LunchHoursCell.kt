/*
 * Shows a lunch's hours string as one table cell through MText, in NQ.black at size 12.5.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import az.noqta.desktop.ui.kit.NQ

internal class LunchHoursCell(private val lunch: Lunch) {
    @Composable
    operator fun invoke(cell: BoxScope) {
        MText(lunch.hours, NQ.black, size = 12.5F)
    }
}
