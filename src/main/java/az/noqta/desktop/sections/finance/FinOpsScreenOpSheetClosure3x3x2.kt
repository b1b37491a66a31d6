/*
 * Draws the cash/bank segment control and writes the chosen key into methodState. It also takes
 * dayState because choosing cash moves the day, which keeps it in step with the date field that
 * switches on the same "cash" key.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import java.time.LocalDate

/** Cash vs. bank selector; picking cash resets the day to today. */
internal class FinOpsScreenOpSheetClosure3x3x2(
    private val methodState: MutableState<String>,
    private val dayState: MutableState<LocalDate>,
) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
    val methods = listOf("cash" to wt("fin_m_cash"), "bank" to wt("fin_m_bank"))
    // The remembered lambda reads the states only when it is called, so keeping one instance
    // across recompositions still writes the current values.
    FinSeg(
        options = methods,
        selected = methodState.value,
        onSelect = remember {
            { m: String ->
                methodState.value = m
                // Choosing bank leaves the day unchanged. For example, a day set to an earlier
                // date becomes today when cash is picked, and it stays today if bank is picked
                // again.
                if (m == "cash") dayState.value = DDate.today()
            }
        },
    )
    }
}
