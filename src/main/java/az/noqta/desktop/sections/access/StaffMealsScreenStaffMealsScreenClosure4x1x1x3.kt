/*
 * Builds one form row for recording a staff meal operation: an employee picker, an operation
 * picker, an amount field, a note field and a submit button. Every input writes straight into
 * MutableState objects that the caller owns and shares with the launched submit block. Submitting
 * splits the chosen operation code, marks the form as paying and starts a coroutine that receives
 * the same states, the bid and the reload callback.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.num

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StaffMealsScreenStaffMealsScreenClosure4x1x1x3(
    private val ledger: Ledger,
    private val scope: CoroutineScope,
    private val bid: Int,
    private val reload: () -> Unit,
    private val who: MutableState<Int>,
    private val op: MutableState<String>,
    private val amount: MutableState<String>,
    private val note: MutableState<String>,
    private val paying: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) = Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // remember keeps one lambda instance across recompositions, so the picker does not get a
        // new callback on every redraw.
        val staffSelect: (Int) -> Unit = remember { { newValue -> who.value = newValue } }
        // The balance suffix is added only when the balance is non-zero, so an employee with a
        // balance of 0.0 shows just the name.
        DPicker(
            wt("sm_c_employee"), ledger.employees.map { e ->
            e.id to (e.name + if (e.balance != 0.0) " · ${wt("sm_debt_now")} ${moneyAzn(e.balance)}" else "")
        },
            who.value, staffSelect, width = 260.dp,
        )

        val opSelect: (String) -> Unit = remember { { newValue -> op.value = newValue } }
        DPicker(
            wt("sm_c_what"), OPS.map { it to wt("sm_op_$it") },
            op.value, opSelect, width = 210.dp,
        )

        val amountChange: (String) -> Unit = remember { { newValue -> amount.value = newValue } }
        DField("₼", amount.value, amountChange, Modifier.width(110.dp), "0.00", numberInput = true)

        val noteChange: (String) -> Unit = remember { { newValue -> note.value = newValue } }
        DField(wt("sm_c_note"), note.value, noteChange, Modifier.weight(1f), wt("sm_note_ph"))

        // The lambda is rebuilt only when scope, bid or reload change. Because it reads op.value
        // when clicked, the latest selection is still used.
        val onSubmit: () -> Unit = remember(scope, bid, reload) {
            {
                // The code is split on every underscore, so "x_y" gives ["x", "y"].
                val parts = op.value.split("_")
                // paying is set before the launch, so the button turns busy at once.
                paying.value = true
                scope.launch(
                    block = StaffMealsScreenStaffMealsScreenClosure4x1x1x3x1x7x1x1(
                        bid, parts, reload, who, amount, note, paying,
                    ),
                )
            }
        }
        AccButton(
            wt("sm_do"),
            kind = BtnKind.Primary,
            enabled = (num(amount.value) ?: 0.0) > 0.0 && who.value != 0,
            busy = paying.value,
            onClick = onSubmit,
        )
    }
}
