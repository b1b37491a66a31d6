/*
 * Renders the teal add button placed in a row-scoped part of the payroll card. Clicking it passes
 * showAdjust and true to setShowAdjust.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton

/**
 * Mükafat/cərimə əlavə etmə düyməsi (`onClick = { showAdjust = true }`).
 */
internal class PayrollScreenPayrollScreenClosure4x1x1x5(private val showAdjust: MutableState<Boolean>) :
    ComposableBridge1(), @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(finCard: RowScope) {
        // Loading and disabled are both fixed to false, so the button is always clickable. The
        // click lambda is remembered without keys and keeps the showAdjust state captured when the
        // class was built.
        DButton(
            label = wt("pr_adjust_add"),
            icon = Icons.Outlined.Add,
            kind = BtnKind.Teal,
            loading = false,
            disabled = false,
            onClick = remember { { setShowAdjust(showAdjust, true) } })
    }
}
