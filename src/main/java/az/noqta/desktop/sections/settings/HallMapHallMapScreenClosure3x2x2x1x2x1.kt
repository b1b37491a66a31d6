/*
 * Draws the hall map's scene for one zone: a grid scaled to the available width, plus a TableNode
 * for each placed table in the active zone. All state is shared with the caller: the tables list,
 * the selected id, the name/seats/zone form fields, the active zone, the dirty flag and the
 * pending delete id. Each node callback finds its table in the list by id and writes back a
 * modified copy, so edits go through the SnapshotStateList and trigger recomposition.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import az.noqta.desktop.ui.kit.NQ

// Scene content: grid lines + one TableNode per placed table in the active zone.
internal class HallMapHallMapScreenClosure3x2x2x1x2x1(
    private val tables: SnapshotStateList<HMTable>,
    private val selectedIdState: MutableState<Int?>,
    private val fNameState: MutableState<String>,
    private val fSeatsState: MutableState<String>,
    private val fZoneState: MutableState<String>,
    private val zoneState: MutableState<String>,
    private val dirtyState: MutableState<Boolean>,
    private val deleteIdState: MutableState<Int?>,
) : ComposableBridge1(), @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // The scene is 1000 units wide, scaled to the available width.
        val scDp = scope.maxWidth.value / 1000f
        // Scene units map to pixels as units × scDp × density; e.g. maxWidth 800dp with density 2
        // gives scDp 0.8 and a 50-unit grid step of 80px.
        val density = LocalDensity.current.density
        val gridColor = NQ.border.copy(alpha = 0.6f)

        fun DrawScope.drawGridLines() {
            val step = 50f * scDp * density
            // A zero width makes the step zero, and the loops below would then never advance.
            if (step <= 0f) return
            var x = 0f
            while (x <= size.width) {
                drawLine(gridColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
                x += step
            }
            var y = 0f
            while (y <= size.height) {
                drawLine(gridColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                y += step
            }
        }

        Canvas(
            modifier = Modifier.fillMaxSize().pointerInput(
                Unit,
                remember {
                    // remember keeps one handler instance across recompositions, and the Unit key
                    // keeps the pointer coroutine from restarting.
                    HallMapHallMapScreenClosure3x2x2x1x2x1x1x1(
                        tables, selectedIdState, fNameState, fSeatsState, fZoneState
                    )
                }
            )
        ) {
            drawGridLines()
        }

        // Reading zoneState here means a zone switch recomposes and rebuilds the node list.
        val myZone = zoneState.value
        val myTables = tables.filter { it.zone == myZone && it.placed }
        myTables.forEach { t ->
            key(t.id) {
                val selected = selectedIdState.value == t.id
                // The lambda is rebuilt only when this table's value changes. It reads the latest
                // entry by id to fill the form. If the id is gone, the selection is still set but
                // the form fields keep their old values.
                val selectMe: () -> Unit = remember(t) {
                    {
                        val found = tables.firstOrNull { it.id == t.id }
                        selectedIdState.value = t.id
                        if (found != null) {
                            fNameState.value = found.name
                            fSeatsState.value = found.seats.toString()
                            fZoneState.value = found.zone
                        }
                    }
                }
                // Each callback looks up the index at call time instead of capturing it, because
                // the list can change between calls. A missing id (index -1) makes move, resize
                // and unplace do nothing.
                TableNode(
                    t = t,
                    selected = selected,
                    scDp = scDp,
                    density = density,
                    onSelect = selectMe,
                    onMove = { nx, ny ->
                        val idx = tables.indexOfFirst { it.id == t.id }
                        if (idx >= 0) tables[idx] = tables[idx].copy(x = nx, y = ny)
                    },
                    onResize = { nw, nh ->
                        val idx = tables.indexOfFirst { it.id == t.id }
                        if (idx >= 0) tables[idx] = tables[idx].copy(w = nw, h = nh)
                    },
                    onClick = {
                        if (selectedIdState.value != t.id) selectMe()
                    },
                    onDirty = { dirtyState.value = true },
                    getLatest = { tables.firstOrNull { it.id == t.id } },
                    onUnplace = {
                        val idx = tables.indexOfFirst { it.id == t.id }
                        if (idx >= 0) {
                            // Nulling x and y removes the position but keeps the table in the
                            // list.
                            tables[idx] = tables[idx].copy(x = null, y = null)
                            if (selectedIdState.value == t.id) selectedIdState.value = null
                            // The form resets to a blank name and 4 seats even when the unplaced
                            // table was not the selected one. Zone is then set from the
                            // just-updated entry.
                            fNameState.value = ""; fSeatsState.value = "4"
                            fZoneState.value = tables[idx].zone
                            dirtyState.value = true
                        }
                    },
                    onDeleteRequest = { deleteIdState.value = t.id },
                )
            }
        }
    }
}
