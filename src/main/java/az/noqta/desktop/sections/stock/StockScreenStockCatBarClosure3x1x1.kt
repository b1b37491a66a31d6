/*
 * Saves a category name through the API. On success it closes the add and rename editors and
 * reloads categories; on failure it shows the server's message.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import kotlinx.coroutines.CoroutineScope

internal class StockScreenStockCatBarClosure3x1x1(
    private val model: StockModel,
    private val naming: MutableState<SStockCat?>,
    private val name: MutableState<String>,
    private val adding: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    // Saves a new or renamed category; a null id creates a new one.
    override suspend fun invoke(scope: CoroutineScope) {
        // The name is trimmed before it is sent, and the id comes from the category being renamed.
        when (val r = Api.post("panel/stockcat-save", mapOf("id" to naming.value?.id, "name" to name.value.trim()))) {
            is ApiResult.Ok -> { adding.value = false; naming.value = null; model.loadCats() }
            is ApiResult.Err -> error.value = r.message
        }
        // Busy is cleared after either outcome, so the form can be used again.
        busy.value = false
    }
}
