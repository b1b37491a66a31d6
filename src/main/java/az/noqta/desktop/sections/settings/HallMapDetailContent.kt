/*
 * Shows the editing panel for the table picked on the hall map, or a hint to pick one when nothing
 * is selected. On each recomposition it looks the table up by selectedId in the shared tables
 * list. The name, seats and zone fields write only the caller-owned form states. The shape toggle
 * goes straight through setShape, while the form states are passed to apply when the primary
 * button is pressed.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope

// ── Detail column: editing the selected table ─────────────────────────────────
@Composable
internal fun ColumnScope.HallMapDetailContent(
    tables: SnapshotStateList<HMTable>,
    selectedId: MutableState<Int?>,
    fName: MutableState<String>,
    fSeats: MutableState<String>,
    extraZones: SnapshotStateList<String>,
    fZone: MutableState<String>,
    dirty: MutableState<Boolean>,
    scope: CoroutineScope,
    applying: MutableState<Boolean>,
    zone: MutableState<String>,
    deleteId: MutableState<Int?>
) {
    // If selectedId is null, or no longer matches any table (for example after the table is
    // deleted), firstOrNull returns null and the panel falls back to the hint.
    val selected = tables.firstOrNull { it.id == selectedId.value }
    if (selected != null) {
        Text(selected.name, style = inter(16.sp, FontWeight.Bold, NQ.black),
            overflow = TextOverflow.Ellipsis, maxLines = 2)

        DField(wt("hallmap_table_name"), fName.value, { fName.value = it })
        DField(
            wt("hallmap_seats"), fSeats.value,
            { v -> fSeats.value = v.filter { it.isDigit() }.take(3) },
            numeric = true
        )
        // Each zone id from zones(tables, extraZones) is paired with its display text from
        // zoneLabel; picking one only updates fZone.
        DPicker(
            wt("hallmap_zone"),
            zones(tables, extraZones).map { it to zoneLabel(it) },
            fZone.value,
            { fZone.value = it }
        )

        // Shape
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(wt("hallmap_shape"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
            // The current shape is read from the table itself, not from a form state, so a change
            // is written through setShape with the table id and the dirty flag rather than waiting
            // for Apply.
            SetSegmented(
                listOf("rect" to wt("hallmap_shape_rect"), "round" to wt("hallmap_shape_round")),
                selected.shape,
                Modifier.fillMaxWidth()
            ) { setShape(tables, dirty, selected.id, it) }
        }

        Column(
            Modifier.padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // While applying is true the button shows its loading state; apply receives the form
            // states and the table captured in this composition.
            DButton(
                wt("hallmap_apply"), kind = BtnKind.Primary,
                loading = applying.value,
                modifier = Modifier.fillMaxWidth()
            ) { apply(scope, fName, fSeats, fZone, applying, tables, dirty, zone, selectedId, selected) }

            DButton(
                wt("hallmap_remove_from_map"),
                modifier = Modifier.fillMaxWidth()
            ) { unplace(tables, selectedId, fName, fSeats, fZone, dirty, selected.id) }

            // This button takes no action by itself; it only records the table's id in deleteId
            // for the caller to handle.
            DButton(
                wt("hallmap_delete_table"), kind = BtnKind.Danger,
                modifier = Modifier.fillMaxWidth()
            ) { deleteId.value = selected.id }
        }
    } else {
        Icon(Icons.Outlined.TouchApp, null, Modifier.size(24.dp), NQ.faint)
        Text(wt("hallmap_select_hint"), style = inter(13.sp, color = NQ.gray))
    }
}
