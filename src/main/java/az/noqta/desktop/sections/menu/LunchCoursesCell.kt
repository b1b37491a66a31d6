/*
 * Renders a lunch's coursesText as a table cell at size 12, passing maxLines 3 to MText.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal class LunchCoursesCell(private val lunch: Lunch) {
    @Composable
    operator fun invoke(cell: BoxScope) {
        MText(lunch.coursesText, size = 12F, maxLines = 3)
    }
}
