package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/**
 * Saves the VAT payer flag to `panel/vat-payer` and mirrors the value the
 * server returned. On failure the flag is set back to the opposite of the
 * requested value and the server message is shown.
 */
internal class SuppliersSuppliersScreenClosure3x1x1x1x1x1(
    private val on: Boolean,
    private val vatPayer: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (val r = Api.post("panel/vat-payer", mapOf("on" to if (on) "1" else "0"))) {
            is ApiResult.Ok -> {
                // The flag follows the server's vat_payer, not the requested value, so a server
                // that refuses or normalises the change still shows its real state.
                vatPayer.value = i(obj(r.result), "vat_payer") == 1
                Toast.show(wt("sa_saved"))
            }
            is ApiResult.Err -> { vatPayer.value = !on; Toast.show(r.message) }
        }
    }
}
