/*
 * Checks the typed gift-card code against the repository and writes the result into shared dialog
 * state. Success stores the balance, a label of code and balance, and a prefilled amount. Failure
 * clears the balance and shows the error message in the label.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.ui.fmt2

import kotlinx.coroutines.CoroutineScope

/** Gift-card balance check; prefills the paid amount with the card balance capped at [due]. */
internal class DialogsPayDialogClosure11x22x2x1x1(
    private val repo: Repository,
    private val due: Double,
    private val giftCode: MutableState<String>,
    private val giftBalance: MutableState<Double?>,
    private val giftInfo: MutableState<String?>,
    private val amountText: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Surrounding whitespace is trimmed from the code before the request.
        when (val r = repo.giftcardCheck(giftCode.value.trim())) {
            is ApiResult.Success -> {
                giftBalance.value = r.data.balance
                giftInfo.value = "${r.data.code} · ${formatAzn(r.data.balance)}"
                // The prefill is the smaller of due and balance: due 30 with balance 12 gives 12,
                // and balance 50 gives 30.
                amountText.value = fmt2(minOf(due, r.data.balance))
            }
            is ApiResult.Error -> {
                // The balance from a previously checked card is cleared, while amountText keeps
                // whatever it last held.
                giftBalance.value = null
                giftInfo.value = r.message
            }
        }
    }
}
