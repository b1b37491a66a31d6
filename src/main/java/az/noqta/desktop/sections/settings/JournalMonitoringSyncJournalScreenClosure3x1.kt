/*
 * Renders the sync journal body from its captured lists and shared sort state, and ignores the
 * JsonElement it is invoked with; when there are no sync rows at all it calls SetEmpty with
 * wt("sync_none") and a check icon, otherwise it wraps a SyncJournalColumn in DScroll.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Col
import az.noqta.desktop.ui.kit.DScroll
import com.google.gson.JsonElement

internal class JournalMonitoringSyncJournalScreenClosure3x1(
    private val all: List<SyncRow>,
    private val cols: List<Col>,
    private val rows: List<SyncRow>,
    private val sortCol: MutableState<Int>,
    private val asc: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    @Composable
    override fun invoke(it: JsonElement) {
        // Emptiness is tested on all, not on rows, so rows narrowed down to nothing still show the
        // column instead of the empty state.
        when {
            all.isEmpty() -> SetEmpty(wt("sync_none"), Icons.Outlined.CheckCircle)
            else -> DScroll(content = SyncJournalColumn(cols, rows, sortCol, asc))
        }
    }
}
