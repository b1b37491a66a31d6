/*
 * Renders into the caller's ColumnScope three equally weighted text fields that write straight
 * into caller-owned MutableStates, then a notice while error holds a message, then a right-aligned
 * button row. Cancel copies the saved triple back into the three field states and clears error;
 * save hands every state plus scope and ctx to saveVenue. dirty is a plain Boolean fixed at
 * construction, so button enablement changes only when a new instance is built with a new value.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DNotice

import kotlinx.coroutines.CoroutineScope

// Venue card body: name/address/phone fields, an optional error notice and the cancel/save row.
internal class VenueRegionVenueScreenClosure3x2x1x1(
    private val title: MutableState<String>,
    private val address: MutableState<String>,
    private val phone: MutableState<String>,
    private val error: MutableState<String?>,
    private val dirty: Boolean,
    private val scope: CoroutineScope,
    private val ctx: Ctx,
    private val saved: MutableState<Triple<String, String, String>>,
    private val busy: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    /**
     * Running the body with(column) makes the field row, the notice and the button row stack in
     * that order as children of the caller's column.
     */
    @Composable
    override fun invoke(column: ColumnScope) = with(column) {
        // Bottom alignment lines up field bottoms if labels differ in height; with weight 1f each,
        // the three fields split what remains after the two 14.dp gaps into equal thirds.
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Bottom,
            modifier =
                Modifier,
        ) {
            // Label and placeholder share one key; edits land in the shared title state rather
            // than local state.
            DField(
                label = wt("branch_name_label"),
                value = title.value,
                onValueChange = { title.value = it },
                modifier = Modifier.weight(1f),
                placeholder = wt("branch_name_label"),
            )
            DField(
                label = wt("branch_address_label"),
                value = address.value,
                onValueChange = { address.value = it },
                modifier = Modifier.weight(1f),
                placeholder = wt("branch_address_label"),
            )
            // Phone text is stored as typed, with no filtering in this composable.
            DField(
                label = wt("branch_phone_label"),
                value = phone.value,
                onValueChange = { phone.value = it },
                modifier = Modifier.weight(1f),
                placeholder = wt("branch_phone_label"),
            )
        }
        // The notice shows for any non-null error, including an empty string.
        error.value?.let { DNotice(it) }
        // Cancel restores name, address and phone from first, second and third; both buttons stay
        // disabled when dirty is false, and save shows loading while busy is true.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            content = {
                DButton(tr("cancel"), enabled = dirty, onClick = {
                    title.value = saved.value.first
                    address.value = saved.value.second
                    phone.value = saved.value.third
                    error.value = null
                })
                DButton(
                    wt("branch_save_btn"),
                    kind = BtnKind.Primary,
                    enabled = dirty,
                    loading = busy.value,
                    onClick = { saveVenue(scope, title, address, phone, error, busy, ctx, saved) },
                )
            },
        )
    }
}
