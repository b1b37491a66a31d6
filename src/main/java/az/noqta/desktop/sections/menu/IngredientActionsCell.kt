/*
 * Draws the overflow menu for one ingredient row. Each entry only writes this ingredient into one
 * of four shared state holders, so this menu opens nothing by itself. Any follow-up comes from
 * code that reads those holders.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.wt

/**
 * Each holder stores a single Ing?, so a click in another row replaces whatever ingredient this
 * row put there.
 */
internal class IngredientActionsCell(
    private val ing: Ing,
    private val editing: MutableState<Ing?>,
    private val semiFor: MutableState<Ing?>,
    private val pricesFor: MutableState<Ing?>,
    private val askDelete: MutableState<Ing?>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // The list order is the menu order, and the "-" entry with a no-op action sits just before
        // delete.
        MMoreButton(
            listOf(
                MAction(wt("ingredient_edit_btn"), Icons.Outlined.Edit) { editing.value = ing },
                MAction(wtp("semi_btn"), Icons.Outlined.Restaurant) { semiFor.value = ing },
                MAction(wt("sp_btn"), Icons.Outlined.LocalShipping) { pricesFor.value = ing },
                MAction("-") {},
                MAction(wt("ingredient_delete_btn"), Icons.Outlined.Delete, destructive = true) {
                    // Delete only records the request in askDelete, so removal happens wherever
                    // askDelete is read.
                    askDelete.value = ing
                },
            ),
        )
    }
}
