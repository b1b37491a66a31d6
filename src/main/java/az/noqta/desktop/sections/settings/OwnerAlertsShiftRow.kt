/*
 * Renders the shift-alert checkbox in a row; toggling it replaces the shared OAEdit in e with a
 * copy whose shift flag is changed.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.wt

/** Shift-event toggle row. */
internal class OwnerAlertsShiftRow(val e: MutableState<OAEdit>) {
    @Composable fun RowScope.Content() {
        SetCheck(wt("oa_ev_shift"), e.value.shift, onChange = { e.value = e.value.copy(shift = it) })
    }
}
