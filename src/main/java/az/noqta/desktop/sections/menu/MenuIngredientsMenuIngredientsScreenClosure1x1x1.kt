/*
 * Loads the ingredient list and supplier prices as two concurrent requests in the given scope,
 * then sets the prices first and the list state second. A failed price request is ignored and
 * keeps the old prices, while the list result always becomes Loaded or Failed.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.obj
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fetch the ingredient list + supplier prices together, then land one state. */
internal class MenuIngredientsMenuIngredientsScreenClosure1x1x1(
    private val pricesState: MutableState<JsonObject>,
    private val stateState: MutableState<Loadable<List<Ing>>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both requests start before either is awaited, so they run at the same time.
        val list = scope.async { Api.get("panel/ingredient-list") }
        val prices = scope.async { Api.get("panel/supplier-prices") }

        when (val p = prices.await()) {
            is ApiResult.Ok -> pricesState.value = obj(p.result)
            is ApiResult.Err -> Unit
        }

        stateState.value = when (val r = list.await()) {
            is ApiResult.Ok -> Loadable.Loaded(objs(r.result).map { Ing(it) })
            is ApiResult.Err -> Loadable.Failed(r.message)
        }
    }
}
