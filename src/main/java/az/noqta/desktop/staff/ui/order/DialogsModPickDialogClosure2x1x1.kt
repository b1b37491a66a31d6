/*
 * Shows one modifier group's options as pills and keeps the chosen option keys for each group id
 * in a shared snapshot map. Each tap builds a new list for that group and stores it in the map,
 * which recomposes the pills. The current selection is read again for every option, so each pill
 * compares against the same list.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.dp

import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.ModGroupDto
import az.noqta.desktop.staff.ui.Pill

internal class DialogsModPickDialogClosure2x1x1(
    val group: ModGroupDto,
    val chosen: SnapshotStateMap<Int, List<Int>>,
    val lang: String,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(p1: FlowRowScope) {
        (group.options ?: emptyList()).forEach { o ->
            val sel = chosen[group.id] ?: emptyList()
            val on = sel.contains(o.k)
            Pill(
                label = buildString {
                    append(o.displayName(lang))
                    // A positive price adds " +amount", and a negative price adds a minus sign and
                    // its absolute value: for example, -0.5 becomes " −" followed by
                    // formatAzn(0.5). A zero price adds nothing.
                    if (o.price > 0) append(" +${formatAzn(o.price)}")
                    else if (o.price < 0) append(" −${formatAzn(-o.price)}")
                },
                active = on,
                minHeight = 44.dp,
                onClick = {
                    // Single-choice groups replace the selection (or clear it when optional);
                    // multi-choice groups toggle the option up to max_sel entries.
                    val newSel = if (!group.multi) {
                        // When min_sel is not 0, tapping the option that is already selected keeps
                        // it selected instead of clearing it.
                        if (on && group.min_sel == 0) emptyList() else listOf(o.k)
                    } else {
                        if (on) {
                            sel - o.k
                        } else if (sel.size < group.max_sel) {
                            // Once max_sel entries are chosen, tapping an unselected option leaves
                            // sel unchanged. For example, with max_sel 2 and two options chosen, a
                            // third tap does nothing.
                            sel + o.k
                        } else sel
                    }
                    chosen[group.id] = newSel
                },
            )
        }
    }
}
