/*
 * Shows staff-meal figures as key-value rows in a column. Menu total and cost always appear, and
 * eaten, limit, free and debt rows follow only when an employee is passed.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.StaffMealEmployeeDto
import az.noqta.desktop.staff.data.remote.StaffMealInfoDto
import az.noqta.desktop.staff.ui.Kv
import az.noqta.desktop.ui.kit.NQ

/** Staff-meal totals, plus the picked employee's limits when there is one. */
internal class DialogsPayDialogClosure11x20(
    private val info: StaffMealInfoDto,
    private val employee: StaffMealEmployeeDto?,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Kv(tr("sm_menu_sum"), formatAzn(info.menu_total))
        Kv(tr("sm_cost"), formatAzn(info.cost))
        // With a null employee, only the two totals are shown.
        employee?.let {
            // Eaten and limit share one row as two formatted values joined by a slash, for example
            // 3.5 eaten against a 10 limit.
            Kv(tr("sm_eaten_today"), formatAzn(it.eaten) + " / " + formatAzn(it.limit))
            Kv(tr("sm_free"), formatAzn(it.free))
            // A debt above 0.0 is drawn in red, and zero or below in black.
            Kv(tr("sm_to_debt"), formatAzn(it.debt), if (it.debt > 0.0) NQ.Red else NQ.Black)
        }
    }
}
