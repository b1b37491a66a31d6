/*
 * Draws the menu categories screen body inside a column: an optional default-margin card, then a
 * loadable table of categories. It keeps no state of its own and works through the MutableState
 * holders passed in. The margin card shares margin and marginBusy with its closure. Each table
 * cell hands the row's Cat to a small closure class. Clicking a row puts it in editing.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable

import com.google.gson.JsonElement

import kotlinx.coroutines.CoroutineScope

// Renders the default margin card and the categories table.
internal class MenuCategoriesMenuCategoriesScreenClosure4x1(
    val state: Loadable<JsonElement>,
    val reload: () -> Unit,
    val scope: CoroutineScope,
    val margin: MutableState<String>,
    val marginBusy: MutableState<Boolean>,
    val all: List<Cat>,
    val search: MutableState<String>,
    val editing: MutableState<Cat?>,
    val askDelete: MutableState<Cat?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(body: ColumnScope) {
        // ── Default margin card, unless the plan hides the form.
        val mHidden = PlanStore.info.hidden("#marginDefaultForm")
        // The form's visibility is read from PlanStore during composition, so the plan decides
        // whether the card is emitted at all.
        if (!mHidden) {
            DCard(
                Modifier.fillMaxWidth(), 16.dp,
                content = { MenuCategoriesMenuCategoriesScreenClosure4x1x1(scope, margin, marginBusy)(this) },
            )
        }

        // ── Categories table.
        // The margin column collapses to zero width when the plan hides it.
        DLoad(state, reload) { state ->
            if (all.isEmpty()) {
                // The empty check uses all, not the filtered tree. So an empty catalogue shows the
                // empty-state card, while a search with no matches still draws the table.
                DCard(Modifier.fillMaxWidth()) {
                    emptyCategoriesContent()
                }
            } else {
                // Cells below pick their column by index, so this order must match them. When
                // marginMinHidden is set, index 4 stays as a zero-width column rather than being
                // dropped, so course, cook and actions remain at indices 5, 6 and 7.
                val cols = listOf(
                    MCol(wt("category_name_az"), min = 1.6f),
                    MCol(wt("category_name_en"), min = 1.2f),
                    MCol(wt("category_name_ru"), min = 1.2f),
                    MCol(wt("vat_label"), min = 1.0f),
                    if (PlanStore.info.marginMinHidden) MCol("", size = 0.dp)
                    else MCol(wt("margin_cat_label"), min = 0.8f, visible = true),
                    MCol(wt("course_cat_label"), min = 0.7f),
                    MCol(wt("cook_cat_label"), min = 0.8f),
                    MCol("", size = 80.dp),
                )
                // Rows are built from tree(all, search.value) and keyed by Cat.id. Because
                // search.value is read during composition, typing in the search field rebuilds the
                // rows.
                MTable(cols, tree(all, search.value), { it.id }, Modifier.fillMaxWidth(),
                    onRow = { editing.value = it }) { c ->
                    MCell(cols[0]) { MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x1(c)(this) }
                    MCell(cols[1]) { MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x2(c)(this) }
                    MCell(cols[2]) { MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x3(c)(this) }
                    MCell(cols[3]) { MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x4(c)(this) }
                    MCell(cols[4]) { MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x5(c)(this) }
                    MCell(cols[5]) { MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x6(c)(this) }
                    MCell(cols[6]) { MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x7(c)(this) }
                    // The actions cell receives the same editing and askDelete holders as the
                    // screen, so anything it sets is seen by the caller that owns them.
                    MCell(cols[7]) { MenuCategoriesMenuCategoriesScreenClosure4x1x2x3x8(c, editing, askDelete)(this) }
                }
            }
        }
    }
}
