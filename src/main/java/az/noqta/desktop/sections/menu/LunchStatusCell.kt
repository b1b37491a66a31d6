/*
 * Shows a lunch's status as an MTag in one table cell.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal class LunchStatusCell(private val lunch: Lunch) {
    @Composable
    operator fun invoke(cell: BoxScope) {
        // The pair from status() is split so its first and second go to MTag in that order.
        val s = lunch.status()
        MTag(s.first, s.second)
    }
}
