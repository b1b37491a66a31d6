/*
 * Shows the wt result for a lunch's mode as one cell at size 12.5.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import az.noqta.desktop.core.wt

internal class LunchModeCell(private val lunch: Lunch) {
    @Composable
    operator fun invoke(cell: BoxScope) {
        // The key is built from the mode, so a mode of 2 gives the key bl_mode_2.
        MText(wt("bl_mode_${lunch.mode}"), size = 12.5F)
    }
}
