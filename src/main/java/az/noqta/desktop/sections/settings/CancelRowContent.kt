/*
 * Renders one settings row that pairs a cancel check with a minimum-amount number field, both
 * bound to the shared OAEdit state.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import az.noqta.desktop.core.wt

/** Cancel check plus its minimum amount field. */
internal class CancelRowContent(
    private val eDelegate: MutableState<OAEdit>,
) {
    @Composable
    operator fun invoke(oaRow: RowScope) {
        // with(oaRow) puts RowScope in scope so weight(1f) gives the check whatever width the
        // number field leaves.
        SetCheck(wt("oa_ev_cancel"), eDelegate.value.cancel, modifier = with(oaRow) {
            Modifier.weight(
                1f
            )
        }) { eDelegate.value = eDelegate.value.copy(cancel = it) }
        OANum(eDelegate.value.cancelMin, wt("oa_from_amount")) {
            eDelegate.value = eDelegate.value.copy(cancelMin = it)
        }
    }
}
