/*
 * Implements a suspend function over a coroutine scope that posts a form's current MutableState
 * values to the staff-money endpoint. It clears the paying flag once the call returns and then
 * branches on the result.
 */
package az.noqta.desktop.sections.access

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.moneyAzn
import kotlinx.coroutines.CoroutineScope

/** POST the staff money movement; on success show the new balance, clear the inputs and reload. */
internal class StaffMealsScreenStaffMealsScreenClosure4x1x1x3x1x7x1x1(
    private val bid: Int,
    private val parts: List<String>,
    private val reload: () -> Unit,
    private val who: MutableState<Int>,
    private val amount: MutableState<String>,
    private val note: MutableState<String>,
    private val paying: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // parts needs at least two entries, index 0 sent as kind and index 1 as method; a shorter
        // list throws before any request is made.
        val map = mapOf(
            "branch_id" to bid,
            "employee_id" to who.value,
            "kind" to parts[0],
            "method" to parts[1],
            "amount" to accNumField(amount.value),
            "note" to note.value,
        )
        val r = Api.post("panel/staff-money", map)
        // Reset before the branch, so it happens on both success and error.
        paying.value = false
        when (r) {
            is ApiResult.Ok -> {
                val balance = d(r.result.obj(), "balance")
                Toast.show(
                    "${wt("sm_saved")} · ${wt("sm_debt_now")}: ${moneyAzn(balance)}"
                )
                // Inputs are cleared only on success.
                amount.value = ""
                note.value = ""
                reload()
            }
            is ApiResult.Err -> {
                // On error, amount, note and who keep their values and reload is not called.
                Toast.show(r.message)
            }
        }
    }
}
