/*
 * Renders the return check, bound to the ret flag of the shared OAEdit state; toggling it stores
 * copy(ret = it) back into that state.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.wt

/** Return check. */
internal class ReturnRowContent(
    private val eDelegate: MutableState<OAEdit>,
) {
    @Composable
    operator fun invoke(oaRow: RowScope) {
        SetCheck(wt("oa_ev_return"), eDelegate.value.ret) { eDelegate.value = eDelegate.value.copy(ret = it) }
    }
}
