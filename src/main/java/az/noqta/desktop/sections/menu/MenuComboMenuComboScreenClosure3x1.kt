/*
 * Renders the combo list from shared Compose state that the class only reads or assigns: it reads
 * the load state and search text, and writes the clicked combo into editing. DLoad receives a
 * remembered helper built from tick. Each row is drawn by a per-row renderer that is handed
 * editing and askDelete.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable

/* Body of the Combos sub-tab: loaded combos filtered by the search text, shown as a table with edit and delete actions. */
internal class MenuComboMenuComboScreenClosure3x1(
    private val state: MutableState<Loadable<List<Combo>>>,
    private val tick: MutableState<Int>,
    private val search: MutableState<String>,
    private val editing: MutableState<Combo?>,
    private val askDelete: MutableState<Combo?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Reading state.value inside the composable makes it recompose whenever the load state is
        // replaced.
        val load = state.value
        // remember keeps one helper instance across recompositions instead of building a new one
        // each frame.
        DLoad(load, remember { MenuComboMenuComboScreenClosure3x1x1x1(tick) }) { combos ->
            if (combos.isEmpty()) { DCard(Modifier.fillMaxWidth()) { MenuEmpty(wt("combo_empty")) }; return@DLoad }
            // Blank or whitespace-only search shows every combo; e.g. "  Lunch " becomes "lunch".
            val q = search.value.trim().lowercase()
            val shown = if (q.isEmpty()) combos else combos.filter {
                // Case-insensitive substring match on any of the three names or the summary, so
                // "lunch" matches a combo whose en is "Lunch Set".
                listOf(it.az, it.en, it.ru, it.summary).any { s -> s.lowercase().contains(q) }
            }
            // Photo and action columns have fixed widths; the middle three share the rest in a 1.4
            // : 3 : 0.8 ratio.
            val cols = listOf(
                MCol(wt("combo_photo_label"), width = 56.dp),
                MCol(wt("bl_title"), 1.4f),
                MCol(tr("mac_menu2_col_contents"), 3f),
                MCol(wt("combo_price_label"), 0.8f, rightAlign = true),
                MCol("", width = 80.dp),
            )
            // Rows are keyed by combo id, and clicking a row opens it for editing.
            MTable(
                columns = cols,
                rows = shown,
                keyOf = { it.id },
                modifier = Modifier.fillMaxWidth(),
                onRowClick = { editing.value = it },
                row = { c -> MenuComboMenuComboScreenClosure3x1x2x3(cols, editing, askDelete)(this, c) },
            )
        }
    }
}
