/*
 * Renders each employee of a loaded staff-meal info as a pill in a flow row, sharing the picked id
 * through the same state the fetch may seed.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.remote.StaffMealInfoDto
import az.noqta.desktop.staff.ui.Pill

/** One selectable pill per employee; picking one stores its id. */
internal class DialogsPayDialogClosure11x19(
    private val info: StaffMealInfoDto,
    private val staffPick: MutableState<Int>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // A pill is selected when its id equals the stored pick. With a pick of 0, none is
        // selected unless an employee has id 0.
        info.employees.forEach { e ->
            Pill(
                e.name,
                selected = staffPick.value == e.id,
                onClick = { staffPick.value = e.id },
            )
        }
    }
}
