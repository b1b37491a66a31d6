/*
 * Draws the modifier screen body for whatever load state the state holder currently has, with a
 * retry built around tick. Once the data is loaded, the list goes to MenuModifiersListContent
 * along with the shared search, editing, ings and askDelete states.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable

internal class MenuModifiersMenuModifiersScreenClosure3x1(
    private val state: MutableState<Loadable<List<ModGroup>>>, private val tick: MutableState<Int>, private val search: MutableState<String>,
    private val editing: MutableState<ModGroup?>, private val ings: MutableState<List<MIng>>, private val askDelete: MutableState<ModGroup?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        val s = state.value
        // remember keeps one retry object across recompositions instead of building a new one each
        // time.
        val retry = remember { MenuModifiersMenuModifiersScreenClosure3x1x1x1(tick) }
        DLoad(s, retry) { MenuModifiersListContent(search, editing, ings, askDelete)(it) }
    }

}
