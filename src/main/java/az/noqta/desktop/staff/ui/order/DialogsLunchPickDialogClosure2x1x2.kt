/*
 * Shows one lunch course's items as pills in a flow row, and stores the picked item id in the
 * shared choices list at this course's index.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp

import az.noqta.desktop.staff.data.remote.LunchCourseDto
import az.noqta.desktop.staff.ui.Pill

internal class DialogsLunchPickDialogClosure2x1x2(
    val course: LunchCourseDto,
    val choices: SnapshotStateList<Int>,
    val index: Int,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(p1: FlowRowScope) {
        // Items whose in_stock equals 0 are left out. Writing to the snapshot list recomposes the
        // row, so only the tapped pill stays active.
        course.items.filter { it.in_stock != 0 }.forEach { item ->
            Pill(
                label = item.displayTitle(),
                active = choices[index] == item.id,
                minHeight = 44.dp,
                onClick = {
                    choices[index] = item.id
                },
            )
        }
    }
}
