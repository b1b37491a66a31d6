/*
 * Draws an add button inside a row. Clicking it sets the shared showNewRec flag to true, which
 * lets another composable reading that state react.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton

internal class FinOpsScreenFinOpsScreenClosure3x1x1x4(private val showNewRec: MutableState<Boolean>) :
    ComposableBridge1(), @Composable (RowScope) -> Unit {
    @Composable override fun invoke(finCard: RowScope) {
        // The click only sets the flag to true and never clears it, so resetting it is left to the
        // code that reads it.
        DButton(wt("fin_rec_add"), Icons.Outlined.Add,
            onClick = { showNewRec.value = true })
    }
}
