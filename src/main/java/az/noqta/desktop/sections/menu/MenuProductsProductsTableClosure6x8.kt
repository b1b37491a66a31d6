/*
 * Renders the actions cell of one product row in the menu products table. The class is itself a
 * composable BoxScope lambda, so a table can call it directly as cell content. Each call reads the
 * item's manual stop flag, draws the stop/resume and edit icon buttons, then builds the entry list
 * handed to MMoreButton. Every callback receives the same item captured at construction.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.ListAlt
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ

// Product row actions: stop/resume and edit stay visible icons, everything else
// sits behind the row's “⋯” menu.
internal class MenuProductsProductsTableClosure6x8(
    private val item: MItem,
    private val onStock: (MItem) -> Unit,
    private val onEdit: (MItem) -> Unit,
    private val techNeed: String?,
    private val onTech: (MItem) -> Unit,
    private val onHistory: (MItem) -> Unit,
    private val onMods: (MItem) -> Unit,
    private val onDelete: (MItem) -> Unit
) : ComposableBridge1(), @Composable (BoxScope) -> Unit {
    /**
     * The BoxScope parameter is not used, so the row lays itself out without reference to the cell
     * box.
     */
    @Composable
    override fun invoke(cell: BoxScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            // One flag drives icon, label and tint together. For example, stopped = true gives
            // PlayCircle, "menu_mark_in_btn" and green, so the button offers resuming the product.
            val stopped = item.manualStopped
            val stopIcon = if (stopped) Icons.Outlined.PlayCircle else Icons.Outlined.PauseCircle
            // stopDesc and stopIcon are reused for the stock entry in the menu, so the visible
            // button and the menu entry always match.
            val stopDesc = wt(if (stopped) "menu_mark_in_btn" else "menu_mark_out_btn")
            val stopTint = if (stopped) NQ.green else NQ.gray
            DIconButton(stopIcon, stopDesc, stopTint) { onStock(item) }

            DIconButton(Icons.Outlined.Edit, wt("menu_edit_btn"), NQ.text2) { onEdit(item) }

            // When techNeed is non-null, the tech card entry is flagged locked. Clicking it then
            // passes techNeed to PlanStore.showLocked, and onTech is never called.
            val techLabel = wtp("techcard_btn")
            val tvLabel = wtp("tv_btn")
            // Everything else goes into the “⋯” menu. The locked tech card item still
            // opens the plan-locked prompt instead of the tech card.
            val actions = listOf(
                MAction(wt("menu_edit_btn"), Icons.Outlined.Edit, onClick = { onEdit(item) }),
                MAction(techLabel, Icons.Outlined.ListAlt, locked = techNeed != null,
                        onClick = { if (techNeed != null) PlanStore.showLocked(techNeed, wtp("techcard_btn")) else onTech(item) }),
                MAction(tvLabel, Icons.Outlined.History, onClick = { onHistory(item) }),
                MAction(wt("mod_btn"), Icons.Outlined.Tune, onClick = { onMods(item) }),
                MAction(stopDesc, stopIcon, onClick = { onStock(item) }),
                MAction("-", onClick = { }),                // divider
                MAction(wt("menu_delete_btn"), Icons.Outlined.Delete, danger = true, onClick = { onDelete(item) })
            )
            // The action list is rebuilt on every recomposition, so labels and the stop state stay
            // current.
            MMoreButton(actions)
        }
    }
}
