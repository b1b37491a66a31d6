/*
 * Renders the modifier sets as a searchable table, or a placeholder card when there are none. The
 * search text filters the sets before they reach MTable. Each row's cells are drawn by a per-row
 * closure that shares the ings, editing and askDelete states, so edits and delete requests flow
 * back through that shared state. A row click writes its set into editing.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DEmpty

internal class MenuModifiersListContent(
    private val search: MutableState<String>, private val editing: MutableState<ModGroup?>, private val ings: MutableState<List<MIng>>,
    private val askDelete: MutableState<ModGroup?>,
) : ComposableBridge1(), @Composable (List<ModGroup>) -> Unit {
    @Composable
    override fun invoke(p1: List<ModGroup>) {
        val list = p1
        // Client-side search across the set's names and every option's name in all three languages.
        if (list.isEmpty()) {
            // The emptiness check looks at the unfiltered list, so a search that matches nothing
            // shows an empty table, not this card.
            DCard(Modifier.fillMaxWidth()) {
                DEmpty(Icons.Filled.Tune, wt("mod_empty"), wt("mod_empty_hint")) { }
            }
        } else {
            val q = search.value.trim().lowercase()
            // A blank query keeps every set; otherwise a set stays if any of its names contains
            // the query ignoring case, e.g. " Cheese " becomes "cheese" and matches an option
            // named "Extra Cheese".
            val rows = if (q.isEmpty()) list else list.filter { g ->
                listOf(g.az, g.en, g.ru, *g.options.flatMap { o ->
                    listOf(s(o, "name_az"), s(o, "name_en"), s(o, "name_ru"))
                }.toTypedArray()).any { it.lowercase().contains(q) }
            }

            val cols = listOf(
                MCol(wt("mod_set_name"), 1.3f),
                MCol(wt("mod_mode"), 1.4f),
                MCol(wt("mod_options"), 3f),
                MCol(wt("mod_used_by"), 0.6f, hideFirst = true),
                // Fixed-width column for the per-row actions.
                MCol("", fixed = 80.dp),
            )
            // Rows are identified by set id, and the row closure gets the same cols list so its
            // cells line up with these headers.
            MTable(
                cols = cols,
                rows = rows,
                key = { it.id },
                modifier = Modifier.fillMaxWidth(),
                // Clicking anywhere on a row opens the set for editing.
                onRowClick = { editing.value = it },
                content = { g -> MenuModifiersMenuModifiersScreenClosure3x1x2x3(cols, ings, editing, askDelete)(this, g) },
            )
        }
    }

}
