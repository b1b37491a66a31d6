/*
 * Renders the business-lunch screen for one business. It draws an optional section header, then a
 * loading wrapper that shows either an empty-state card or a table of lunches. All state comes
 * from the caller as MutableState. The screen only reads the load result and the section, and it
 * passes editingState and askDeleteState on to the table. tick goes to DLoad together with the
 * load result.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LunchDining
import androidx.compose.material3.Icon
import androidx.compose.ui.text.font.FontWeight
import az.noqta.desktop.ui.kit.NQ
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable

@Composable
internal fun MenuBizLunchScreen(
    bid: Int,
    tick: MutableState<Int>,
    state: MutableState<Loadable<List<Lunch>>>,
    sectionState: MutableState<Triple<String, String, String>?>,
    editingState: MutableState<Lunch?>,
    askDeleteState: MutableState<Lunch?>,
) {
    // Delegated reads subscribe this composition to both states, so a new load result or section
    // redraws the screen.
    val load by state
    val section by sectionState

    MBody {
        // A null section draws no header; keying on bid and s gives LunchSectionName fresh
        // remembered state whenever the business or section changes.
        section?.let { s ->
            key(bid, s) { LunchSectionName(bid, s) }
        }
        // Body
        DLoad(
            load,
            MenuBizLunchMenuBizLunchScreenClosure3x1x2x1(tick),
        ) { lunches ->
            if (lunches.isEmpty()) {
                // An empty list gets a centred placeholder card instead of a table with no rows.
                DCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 56.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Box(
                            modifier = Modifier.size(52.dp).background(NQ.teal50, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Outlined.LunchDining, null, Modifier.size(24.dp), tint = NQ.tealDark) }
                        MText(wt("bl_empty"), size = 13f, weight = FontWeight.SemiBold)
                        MText(wt("bl_empty_sub"), NQ.gray, size = 11.5f)
                    }
                }
            } else {
                // The unnamed last column takes a fixed 80 dp width instead of a float like the
                // others, and the price column is right-aligned.
                val cols = listOf(
                    MCol(wt("bl_title"), 1.3f),
                    MCol(wt("bl_mode"), 1.0f),
                    MCol(wt("bl_days"), 1.2f),
                    MCol(tr("mac_menu2_col_hours"), 0.8f),
                    MCol(wt("bl_price"), 0.7f, right = true),
                    MCol(tr("mac_menu2_col_status"), 1.0f),
                    MCol(tr("mac_menu2_col_contents"), 2.4f),
                    MCol("", width = 80.dp),
                )
                // Rows are keyed by lunch id so they keep their identity across reloads; onEdit
                // sets editingState directly, and the row content receives both states too.
                MTable(
                    cols,
                    lunches,
                    key = { it.id },
                    modifier = Modifier.fillMaxWidth(),
                    onEdit = { editingState.value = it },
                    row = MenuBizLunchRowContent(cols, editingState, askDeleteState),
                )
            }
        }
    }
}
