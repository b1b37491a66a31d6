/*
 * Offers cash-given shortcuts as pills that write into the given-amount text, none of them ever
 * shown as selected.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.Pill
import az.noqta.desktop.staff.ui.fmt2

/** Quick picks for the given cash: the exact amount plus tip, or a fixed note value. */
internal class DialogsPayDialogClosure11x26(
    private val givenText: MutableState<String>,
    private val amount: Double,
    private val tip: Double,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // The exact pick adds the tip, so amount 18 with tip 2 fills 20 through fmt2.
        Pill(tr("pay_exact"), selected = false, onClick = { givenText.value = fmt2(amount + tip) })
        // Fixed values are filled as they stand, with no tip added and no comparison against the
        // amount.
        val options = listOf(5, 10, 20, 50, 100, 200)
        options.forEach { v ->
            Pill(v.toString(), selected = false, onClick = { givenText.value = fmt2(v.toDouble()) })
        }
    }
}
