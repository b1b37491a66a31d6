/*
 * Renders each menu item as a chip whose click adds it to or removes it from the course's item
 * ids. In "fixed" mode a click replaces the whole selection instead.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MenuBizLunchLunchSheetClosure3x7x1x2(
    private val menu: List<MItem>,
    private val course: Course,
    private val mode: MutableState<String>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        // in "fixed" mode a course holds at most one item
        fun toggleItem(on: Boolean, id: Int) {
            // For example, fixed mode with items [5]: clicking 7 gives [7], and clicking 5 gives
            // []. Other modes only remove or append the one id.
            course.items = if (mode.value == "fixed") { if (on) emptyList() else listOf(id) }
            else if (on) course.items - id else course.items + id
        }
        menu.forEach { m ->
            val id = m.id.toIntOrNull() ?: 0
            val on = id in course.items
            // Keying on `on` rebuilds the click lambda whenever the selection flips, so it never
            // toggles with a stale flag.
            MChip(m.title, on, m.inStock == 0, remember(course, on, id) { { toggleItem(on, id) } })
        }
    }
}
