package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.objs
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Fetches every piece of menu state — items, categories, ingredients and
 * modgroups — concurrently and publishes them as one [Loadable].
 *
 * If a follower half fails (categories / ingredients / groups) the
 * last-known list is kept instead of blanking its tab. A failed items
 * fetch raises a toast and keeps showing the previous load when one exists —
 * a fresh screen with no data still gets the full-screen error.
 */
internal class MenuProductsMenuProductsScreenClosure1x1x1(
    private val bid: Int,
    private val state: MutableState<Loadable<MenuData>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * All four requests start before any await, so the follower lists load while items are still
     * in flight; the total wait is the slowest request rather than the sum of all four.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val iReq = scope.async {
            Api.get(
                "panel/menu-list",
                mapOf("branch_id" to bid),
            )
        }
        val cReq = scope.async { Api.get("panel/category-list") }
        val xReq = scope.async { Api.get("panel/ingredient-list") }
        val gReq = scope.async { Api.get("panel/modgroup-list") }
        // Read before the items result is applied, so it holds the last successful load and is
        // null on a first load or after a failed one.
        val prev = state.value.loaded
        when (val r = iReq.await()) {
            is ApiResult.Err -> {
                // Keep the previous menu on screen and toast when a load
                // already succeeded; only a first load (no data yet) gives
                // up with the full-screen error.
                if (prev != null) {
                    // The items error is not awaited alongside the followers, so their results are
                    // left unread on this path.
                    Toast.show(r.message)
                    state.value = Loadable.Loaded(prev)
                } else {
                    state.value = Loadable.Failed(r.message)
                }
            }

            is ApiResult.Ok -> {
                val items = objs(r.result).map(::MItem)
                // A follower's failure keeps its previous list.
                val cats = (cReq.await() as? ApiResult.Ok)?.result
                    ?.let(::objs)?.map(::MCat)
                    ?: prev?.cats
                    ?: emptyList()
                val ings = (xReq.await() as? ApiResult.Ok)?.result
                    ?.let(::objs)?.map(::MIng)
                    ?: prev?.ings
                    ?: emptyList()
                val groups = (gReq.await() as? ApiResult.Ok)?.result
                    ?.let(::objs)
                    ?: prev?.groups
                    ?: emptyList()
                // Published in a single write, so the screen never shows new items alongside
                // categories, ingredients or groups from another load.
                state.value = Loadable.Loaded(MenuData(items, cats, ings, groups))
            }
        }
    }
}
