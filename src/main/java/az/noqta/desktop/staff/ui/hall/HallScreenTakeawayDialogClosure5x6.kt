/*
 * Draws a delivery-zone picker as pills: one pill clears the choice and each loaded zone gets its
 * own pill. The chosen zone id is written into state the caller owns.
 */
package az.noqta.desktop.staff.ui.hall

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.DeliveryZoneDto
import az.noqta.desktop.staff.ui.Pill

/**
 * Both states belong to the caller, so a click here updates whatever else reads the chosen zone.
 */
internal class HallScreenTakeawayDialogClosure5x6(
    private val zoneState: MutableState<String>,
    private val zonesState: MutableState<List<DeliveryZoneDto>>,
    private val lang: String,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        val none = tr("dz_none")
        // An empty zone id means no delivery zone is selected.
        val zoneEmpty = zoneState.value.isEmpty()
        // Storing an empty id marks this pill as selected and unmarks every zone pill.
        Pill(none, zoneEmpty) { zoneState.value = "" }
        zonesState.value.forEach { zone ->
            Pill(zone.displayName(lang) + " \u00b7 " + formatAzn(zone.price), zoneState.value == zone.id) {
                zoneState.value = zone.id
            }
        }
    }
}
