/*
 * Draws a 34dp red close icon button, labelled with the wt text for dz_delete, whose click removes
 * one entry from the given zone list.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ

/** Delete button that removes the zone at [idx] from [zones]. */
internal class OrderTypesZonesCardClosure1x1x2x1x9(
    private val zones: MutableList<OTZone>,
    private val idx: Int,
) {
    @Composable
    operator fun invoke() {
        // Removal is by position, so idx must still match the intended zone when clicked: with
        // three zones and idx 2 the last is removed, and an idx of 3 or more makes removeAt throw.
        DIconButton(
            Icons.Outlined.Close,
            wt("dz_delete"),
            NQ.red,
            34.dp,
            { zones.removeAt(idx) },
        )
    }
}
