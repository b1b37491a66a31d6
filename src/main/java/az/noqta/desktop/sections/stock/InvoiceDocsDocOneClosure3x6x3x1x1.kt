/*
 * Records a payment on one invoice from the typed amount, the chosen method and the drawer value,
 * then bumps tick on success or toasts the server message, clearing busy afterwards.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

internal class InvoiceDocsDocOneClosure3x6x3x1x1(
    private val id: Int,
    private val m: String,
    private val drawer: String,
    private val amount: MutableState<String>,
    private val tick: MutableState<Int>,
    private val busy: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Commas become dots, so a typed "12,50" is sent as "12.50"; the text is not otherwise
        // checked here.
        val r = Api.post("panel/invoice-docpay", mapOf(
            "id" to id, "amount" to amount.value.replace(',', '.'), "method" to m, "from_drawer" to drawer
        ))
        when (r) { is ApiResult.Ok -> tick.value++; is ApiResult.Err -> Toast.show(r.message) }
        busy.value = false
    }
}
