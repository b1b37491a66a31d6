/*
 * Shows a lunch's title in semibold as one table cell.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import az.noqta.desktop.ui.kit.NQ

internal class LunchTitleCell(private val lunch: Lunch) {
    @Composable
    operator fun invoke(cell: BoxScope) {
        // The color follows the active flag: NQ.black when the lunch is active, NQ.faint when it
        // is not.
        MText(
            lunch.title,
            if (lunch.active) NQ.black else NQ.faint,
            weight = FontWeight.SemiBold,
        )
    }
}
