/*
 * Renders the delete check of a settings row, bound to the delete flag of the shared OAEdit state.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.wt

/** Delete check. */
internal class DeleteRowContent(
    private val eDelegate: MutableState<OAEdit>,
) {
    @Composable
    operator fun invoke(oaRow: RowScope) {
        SetCheck(wt("oa_ev_delete"), eDelegate.value.delete) {
            // Assigning a fresh copy to the state's value is what notifies Compose readers of the
            // change.
            eDelegate.value = eDelegate.value.copy(delete = it)
        }
    }
}
