/*
 * Renders the payroll sheets column as a composable called with a ColumnScope, showing a
 * placeholder when there are no sheets and otherwise one block per sheet. Expansion and the chosen
 * payment live in caller-owned state, which this code only reads and writes.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.i
import az.noqta.desktop.core.wt

import com.google.gson.JsonObject

// Card content listing the payroll sheets: one SheetBlock per sheet, whose open state is
// toggled in openSheets; paying a line stores the (sheet, line) pair in payTarget.
class SheetsColumnContent(
    private val sheets: List<JsonObject>,
    private val openSheets: SnapshotStateList<Int>,
    private val payTarget: MutableState<Pair<JsonObject, JsonObject>?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        if (sheets.isEmpty()) {
            FinEmpty(wt("pr_sheets_none"))
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                sheets.forEach { s ->
                    val sid = i(s, "id")
                    // Reading the snapshot list during composition makes a toggle recompose this
                    // block with the new flag.
                    val open = sid in openSheets
                    // The lambda checks membership when clicked, not the captured open value, so
                    // with openSheets [3] clicking sheet 3 removes 3 and closes it.
                    val toggle: () -> Unit = remember(sid) { { if (sid in openSheets) openSheets.remove(sid) else openSheets.add(sid) } }
                    // Setting payTarget hands the sheet and line pair to whatever observes that
                    // state.
                    val pay = remember { { sh: JsonObject, ln: JsonObject -> payTarget.value = sh to ln } }
                    SheetBlock(s, open, toggle, pay)
                }
            }
        }
    }
}
