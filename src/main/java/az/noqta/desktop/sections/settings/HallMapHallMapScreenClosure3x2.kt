/*
 * Lays out the hall map screen as a full-size box whose preview key handler sees key events before
 * the scrollable editor content inside it. The key handler gets the bid, scope, tables, saving and
 * dirty states, while the scrolled content gets the tables, zone, form, delete and pin states.
 * Both receive the same holder objects for tables and dirty, so the key handler acts on the list
 * and flag the content edits.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import az.noqta.desktop.ui.kit.DScroll
import kotlinx.coroutines.CoroutineScope

/** Hall map screen body: a key handler over the whole area around the scrollable editor content. */
internal class HallMapHallMapScreenClosure3x2(
    private val bid: Int,
    private val scope: CoroutineScope,
    private val tables: SnapshotStateList<HMTable>,
    private val saving: MutableState<Boolean>,
    private val dirty: MutableState<Boolean>,
    private val extraZones: SnapshotStateList<String>,
    private val zone: MutableState<String>,
    private val selectedId: MutableState<Int?>,
    private val fName: MutableState<String>,
    private val fSeats: MutableState<String>,
    private val fZone: MutableState<String>,
    private val newZone: MutableState<String>,
    private val zonePrompt: MutableState<Boolean>,
    private val deleteId: MutableState<Int?>,
    private val applying: MutableState<Boolean>,
    private val pinSet: MutableState<Boolean?>,
    private val pin: MutableState<String>,
    private val pinBusy: MutableState<Boolean>,
) : @Composable ((Boolean) -> Unit) {
    @Composable
    override fun invoke(p1: Boolean) {
        // The key handler is remembered keyed only on bid and scope, so it is rebuilt only when
        // one of those changes; other arguments passed on later recompositions are ignored until
        // then.
        Box(Modifier.fillMaxSize().onPreviewKeyEvent(remember(bid, scope) { HallMapHallMapScreenClosure3x2x1x1(bid, tables, scope, saving, dirty) }), contentAlignment = Alignment.TopStart) {
            // A new content object is built on each recomposition, but it wraps the same state
            // holders, so edits still go to the shared state.
            DScroll(content = HallMapHallMapScreenClosure3x2x2x1(tables, extraZones, zone, selectedId, fName, fSeats, fZone, newZone, zonePrompt, dirty, deleteId, scope, applying, pinSet, bid, pin, pinBusy))
        }
    }
}
