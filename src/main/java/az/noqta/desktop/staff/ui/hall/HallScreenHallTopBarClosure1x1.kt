/*
 * Fills the hall top bar row with, in order, an optional all/my tables toggle, a map/list view
 * toggle, the caller's banquets slot and a primary button for a new takeaway order. Every value
 * and callback comes from the constructor, so selection state stays with the caller and changes
 * flow back through onMine, onView and onTakeaway.
 */
package az.noqta.desktop.staff.ui.hall

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.Seg
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton

internal class HallScreenHallTopBarClosure1x1(
    private val showMine: Boolean,
    private val tight: Boolean,
    private val mineOnly: Boolean,
    private val onMine: (Boolean) -> Unit,
    private val view: String,
    private val onView: (String) -> Unit,
    private val banquets: @Composable () -> Unit,
    private val narrow: Boolean,
    private val canTakeaway: Boolean,
    private val onTakeaway: () -> Unit,
) : ComposableBridge1(), @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        // The tables toggle needs both conditions: with showMine true and tight true, it is left
        // out.
        if (showMine && !tight) {
            Seg(
                listOf(false to tr("ts_all_tables"), true to tr("ts_my_tables")),
                mineOnly,
                onChange = onMine,
            )
        }
        Seg(listOf("map" to tr("waiter_view_map"), "list" to tr("waiter_view_list")), view, onChange = onView)
        // The banquets content is placed between the view toggle and the takeaway button.
        banquets()
        // When narrow is true, the label is empty and the icon changes from ShoppingBag to
        // AddCircleOutline; canTakeaway alone decides whether the button is enabled.
        DButton(
            label = if (narrow) "" else tr("takeaway_new_button"),
            icon = if (narrow) Icons.Outlined.AddCircleOutline else Icons.Outlined.ShoppingBag,
            kind = BtnKind.Primary,
            enabled = canTakeaway,
            onClick = onTakeaway,
            // Dar görünüşdə mətn boş olsa da, ekran oxucularına düymə adı ver.
            modifier = Modifier.semantics { contentDescription = tr("takeaway_new_button") },
        )
    }
}
