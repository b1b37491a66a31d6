/*
 * Renders one selectable choice per employee object, writing the result of i(e, "id") into the
 * shared staffPick state on click and marking a choice selected when that result equals staffPick.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.i
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

// Staff choice row: one choice per employee, the picked one is selected.
internal class PosOrderDialogsPaySheetClosure6x19(
    private val emps: List<JsonObject>,
    private val staffPick: MutableState<Int>,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // The click lambda is remembered per employee object; two objects giving the same i result
        // would both show as selected.
        emps.forEach { e ->
            PosChoice(
                s(e, "name"),
                staffPick.value == i(e, "id"),
                onClick = remember(e) { { staffPick.value = i(e, "id") } },
            )
        }
    }
}
