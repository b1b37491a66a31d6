/*
 * Renders a discount check beside its percentage field, both bound to the shared OAEdit state, and
 * each edit stores a copy with one field changed.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import az.noqta.desktop.core.wt

/** Discount check plus its percentage field. */
internal class DiscountRowContent(
    private val eDelegate: MutableState<OAEdit>,
) {
    @Composable
    operator fun invoke(oaRow: RowScope) {
        // weight(1f) gives the check the row width left after the percentage field is measured.
        SetCheck(wt("oa_ev_discount"), eDelegate.value.discount, modifier = with(oaRow) {
            Modifier.weight(
                1f
            )
        }) { eDelegate.value = eDelegate.value.copy(discount = it) }
        OANum(eDelegate.value.discountPct, "%") {
            eDelegate.value = eDelegate.value.copy(discountPct = it)
        }
    }
}
