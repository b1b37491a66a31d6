/*
 * Runs the ingredient and modifier-group requests in parallel on the caller's scope and stores
 * their results in two shared states.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.objs
import az.noqta.desktop.ui.kit.Loadable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Fetches ingredients and modifier groups in parallel, then publishes both into the screen state.
internal class MenuModifiersMenuModifiersScreenClosure1x1x1(
    private val ings: MutableState<List<MIng>>,
    private val state: MutableState<Loadable<List<ModGroup>>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both async calls start before the first await, so the two requests overlap.
        val i = scope.async { Api.get("panel/ingredient-list") }
        val g = scope.async { Api.get("panel/modgroup-list") }
        val ir = i.await()
        // On an error the ingredient list keeps its previous value; only the group result can set
        // Failed.
        if (ir is ApiResult.Ok) ings.value = objs(ir.result).map { MIng(it) }
        state.value =
            when (val r = g.await()) {
                is ApiResult.Ok -> Loadable.Loaded(objs(r.result).map { ModGroup(it) })
                is ApiResult.Err -> Loadable.Failed(r.message)
            }
    }
}
