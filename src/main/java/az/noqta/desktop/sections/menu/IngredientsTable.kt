/*
 * Renders the ingredient list as a table filtered by a case-insensitive name search, or a message
 * card when the list itself is empty. The class holds shared states and hands editing, prices,
 * semiFor, pricesFor and askDelete to IngredientRowContent so rows can act on them. A row click
 * sets the editing state to that ingredient.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.NQ
import com.google.gson.JsonObject

/**
 * The ingredients table plus the free-text name search. An empty list shows a
 * card instead of the table; clicking a row opens it for editing.
 */
internal class IngredientsTable(
    private val search: MutableState<String>,
    private val editing: MutableState<Ing?>,
    private val prices: MutableState<JsonObject>,
    private val semiFor: MutableState<Ing?>,
    private val pricesFor: MutableState<Ing?>,
    private val askDelete: MutableState<Ing?>,
) {
    @Composable
    public operator fun invoke(list: List<Ing>) {
        // Emptiness is checked on the unfiltered list, so a search that matches nothing still
        // reaches MTable rather than the card.
        if (list.isEmpty()) {
            DCard(modifier = Modifier.fillMaxWidth()) {
                Text(emptyListMessage(), fontSize = 12.sp, color = NQ.gray)
            }
            return
        }
        val q = search.value.trim().lowercase()
        // Example: a search of " Sal " becomes "sal" and matches "Salt" and "Salsa".
        val filtered = if (q.isEmpty()) list else list.filter { it.name.lowercase().contains(q) }
        // The last, unlabeled column is given a width of 44 dp instead of a second positional
        // value.
        val cols = listOf(
            MCol(wt("ingredient_name_label"), 2.2f),
            MCol(wt("ingredient_unit_label"), 0.5f),
            MCol(wt("io_f_cost_per_unit"), 0.9f, right = true),
            MCol(wt("io_f_min_qty"), 0.7f, right = true),
            MCol(tr("mac_menu2_col_max"), 0.7f, right = true),
            MCol(tr("mac_menu2_col_shelf"), 0.7f, right = true),
            MCol(tr("mac_menu2_col_kbju"), 1.5f),
            MCol(wt("pack_label"), 1.2f),
            MCol(wt("sp_label"), 1.5f),
            MCol("", width = 44.dp),
        )
        // The key and click lambdas are remembered, so the same instances are reused across
        // recompositions.
        MTable(
            cols = cols,
            rows = filtered,
            rowKey = remember { { i: Ing -> i.id } },
            modifier = Modifier.fillMaxWidth(),
            onRowClick = remember { { i: Ing -> editing.value = i } },
            row = IngredientRowContent(cols, prices, editing, semiFor, pricesFor, askDelete),
        )
    }
}
