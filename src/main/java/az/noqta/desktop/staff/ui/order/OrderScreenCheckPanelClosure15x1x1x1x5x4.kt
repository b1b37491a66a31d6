/*
 * Draws the course chip for one lunch line, with the automatic course taken from a null menu id
 * and the line's current course. Tapping the chip puts a NewLineCourse into shared state, and its
 * callback reports the chosen course through onLunchCourse with this line's index.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.Composable
import az.noqta.desktop.ui.kit.ComposableBridge0
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Course chip for one lunch line in the check panel.
internal class OrderScreenCheckPanelClosure15x1x1x1x5x4(
    private val lunchPick: LunchPick,
    private val autoCourse: (String?, Int?) -> Int,
    private val title: String,
    private val onLunchCourse: (Int, Int?) -> Unit,
    private val idx: Int,
    private val newLinePickState: MutableState<NewLineCourse?>,
) : ComposableBridge0(), @Composable () -> Unit {

    @Composable
    override fun invoke(
    ) {
        val course = lunchPick.course
        val auto = autoCourse(null, lunchPick.course)
        // Keys include lunchPick and idx, so a changed line rebuilds the lambda instead of reusing
        // stale values.
        val onPick = remember(title, lunchPick, onLunchCourse, idx) {
            { newLinePickState.value = NewLineCourse(title, lunchPick.course) { onLunchCourse(idx, it) } }
        }
        NewLineCourseChip(course, auto, onPick)
    }
}
