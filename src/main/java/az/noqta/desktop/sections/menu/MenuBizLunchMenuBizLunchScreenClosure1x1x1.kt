/*
 * Runs on the caller's scope and writes results into three caller-owned Compose states: the menu
 * items, the lunch load state, and the optional az/ru/en section labels. The lunch list and its
 * section labels come from the same response, so both reflect one request.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.o
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.Loadable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fetches the lunch list and the menu items in parallel, then publishes lunches, menu and section labels. */
internal class MenuBizLunchMenuBizLunchScreenClosure1x1x1(
    private val bid: Int,
    private val menu: MutableState<List<MItem>>,
    private val state: MutableState<Loadable<List<Lunch>>>,
    private val section: MutableState<Triple<String, String, String>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // getWhole is used because its root object is read below for the section labels, not only
        // the result list.
        val pL = scope.async { Api.getWhole("panel/bizlunch-list", mapOf("branch_id" to bid)) }
        // The menu request runs concurrently with the lunch request.
        val pM = scope.async { Api.get("panel/menu-list", mapOf("branch_id" to bid)) }
        (pM.await() as? ApiResult.Ok)?.let { menu.value = objs(it.result).map { m -> MItem(m) } }
        // The menu is awaited first. A failed menu call leaves the previous menu value in place
        // and does not affect the lunch state.
        val r = pL.await()
        // On failure the screen gets the response message through Loadable.Failed.
        state.value = if (r.ok) Loadable.Loaded(objs(r.result).map { Lunch(it) }) else Loadable.Failed(r.message)
        // section labels: object holding az/ru/en
        section.value = if (r.ok && present(r.root, "section")) { val o = o(r.root, "section"); Triple(s(o, "az"), s(o, "ru"), s(o, "en")) } else null
    }
}
