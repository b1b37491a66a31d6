/*
 * Sends the sheet's trimmed ingredient name, with the sheet's unit, cost and packs, to
 * `ops.createIngredient`, then branches on the `ApiResult`. On success it passes the created id,
 * name and unit through `onCreated`. On failure it shows the message and ends the sending state.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import kotlinx.coroutines.CoroutineScope

/** Creates the ingredient from the sheet's fields and reports the result back to the sheet. */
internal class InvoicePhotoCreateIngredientSheetClosure2x1x1(
    private val ops: InvoicePhotoOps,
    private val unit: String,
    private val cost: Double,
    private val packs: String,
    private val onCreated: (Int?, String, String, Double) -> Unit,
    private val f: Double,
    private val nameState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The name is trimmed before the request, so surrounding spaces never reach
        // `createIngredient`.
        val ingName = nameState.value.trim()
        when (val r = ops.createIngredient(ingName, unit, cost, packs)) {
            is ApiResult.Ok -> {
                // If the response has a blank name or unit, the code falls back to the typed name
                // (trimmed again) and the sheet's unit. `f` goes through to `onCreated` unchanged.
                val o = r.result.obj()
                onCreated(
                    o.i("id"), o.s("name").ifBlank { nameState.value.trim() },
                    o.s("unit").ifBlank { unit }, f
                )
            }
            is ApiResult.Err -> {
                // Only this branch resets `sendingState`, which lets the sheet send again. On
                // success it is left untouched here.
                errorState.value = r.message
                sendingState.value = false
            }
        }
    }
}
