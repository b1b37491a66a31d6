/*
 * Fetches a branch's banquet combos and its menu items as two concurrent requests in the caller's
 * coroutine scope, then writes the parsed menu items and a loaded-or-failed combo state into the
 * shared mutable states.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.objs
import az.noqta.desktop.ui.kit.Loadable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class MenuComboMenuComboScreenClosure1x1x1(
    private val bid: Int,
    private val menu: MutableState<List<MItem>>,
    private val state: MutableState<Loadable<List<Combo>>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both requests are started before either is awaited, so they run at the same time.
        val combos = scope.async { Api.get("panel/combo-list", mapOf("branch_id" to bid, "banquet" to 1)) }
        val items = scope.async { Api.get("panel/menu-list", mapOf("branch_id" to bid)) }
        // The menu list is applied first; a failed menu request leaves it unchanged
        val its = items.await()
        if (its is ApiResult.Ok) menu.value = objs(its.result).map { MItem(it) }
        // The combo state is always replaced, with a failure carrying the request's message.
        state.value = when (val r = combos.await()) { is ApiResult.Ok -> Loadable.Loaded(objs(r.result).map { Combo(it) }); is ApiResult.Err -> Loadable.Failed(r.message) }
    }
}
