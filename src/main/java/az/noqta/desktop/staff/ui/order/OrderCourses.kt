package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.remote.OrderItemLine
import az.noqta.desktop.staff.ui.Pill
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.ui.kit.ComposableBridge0

/** A line's course: its own one, or the [auto] one it would get (shown unselected); a tap picks another. */
@Composable
internal fun NewLineCourseChip(course: Int?, auto: Int, onPick: () -> Unit) =
    Pill("${tr("course")} ${course ?: auto}", selected = course != null, onClick = onPick)

/** Picks a course (1–4) for the line [title]; [own] is the one it has. */
@Composable
internal fun CoursePickDialog(title: String, own: Int?, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    SDialog("${tr("course")} · $title", onDismiss, width = 420.dp) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            (1..4).forEach { n -> Pill("${tr("course")} $n", own == n, onClick = { onPick(n) }) }
        }
    }
}

/** A sent line's cancel button. */
internal class OrderScreenCheckPanelClosure15x1x1x1x2x1x1(private val onCancelLine: (OrderItemLine) -> Unit, private val line: OrderItemLine) : () -> Unit {
    override fun invoke() = onCancelLine(line)
}

/** A sent line's course chip: the line goes to the course picker. */
internal class OrderScreenCheckPanelClosure15x1x1x1x2x2x1(private val line: OrderItemLine, private val coursePick: MutableState<OrderItemLine?>) : () -> Unit {
    override fun invoke() { coursePick.value = line }
}

/** A new line's minus. */
internal class OrderScreenCheckPanelClosure15x1x1x1x7x2x1(private val onMinus: (String) -> Unit, private val id: String) : () -> Unit {
    override fun invoke() = onMinus(id)
}

/** A new line's plus. */
internal class OrderScreenCheckPanelClosure15x1x1x1x7x3x1(private val onPlus: (String) -> Unit, private val id: String) : () -> Unit {
    override fun invoke() = onPlus(id)
}

/** A new line's typed count. */
internal class OrderScreenCheckPanelClosure15x1x1x1x7x4x1(private val onSetQty: (String, Int) -> Unit, private val id: String) : (Int) -> Unit {
    override fun invoke(q: Int) = onSetQty(id, q)
}

/** A new line's course chip; a tap opens the course picker for it. */
internal class OrderScreenCheckPanelClosure15x1x1x1x7x5(
    private val own: Int?, private val autoCourse: (String?, Int?) -> Int, private val id: String, private val title: String,
    private val onItemCourse: (String, Int?) -> Unit, private val newLinePick: MutableState<NewLineCourse?>,
) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() = NewLineCourseChip(own, autoCourse(id, own)) { newLinePick.value = NewLineCourse(title, own) { onItemCourse(id, it) } }
}
