/*
 * Checks the entered gift-card code with a GET request that charges nothing and writes the outcome
 * into shared states. On success it stores the balance, an info line of code and balance, and a
 * prefilled amount. On failure it clears the balance and puts the error text in giftInfo.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.moneyAzn

import kotlinx.coroutines.CoroutineScope

// Gift-card validate-only check; a found balance auto-fills the amount.
internal class PosOrderDialogsPaySheetClosure6x21x2x1x1(
    private val due: Double,
    private val giftCode: MutableState<String>,
    private val giftBalance: MutableState<Double?>,
    private val giftInfo: MutableState<String>,
    private val amountText: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = Api.get("panel/giftcard-check", mapOf("code" to giftCode.value.trim()))
        when (r) {
            is ApiResult.Ok -> {
                val g = obj(r.result)
                giftBalance.value = d(g, "balance")
                giftInfo.value = s(g, "code") + " · " + moneyAzn(d(g, "balance"))
                // Prefills the smaller of due and balance: due 30 with balance 20 writes
                // fmt2(20.0), due 15 with balance 40 writes fmt2(15.0).
                amountText.value = fmt2(minOf(due, d(g, "balance")))
            }
            is ApiResult.Err -> {
                // amountText is left as it was on this path, so an earlier prefill stays in the
                // field.
                giftBalance.value = null
                giftInfo.value = r.message
            }
        }
    }
}
