/*
 * Adds a primary close button with a lock icon to a row, but only while the sheet has lines.
 * Clicking it closes nothing directly: it only sets askClose to true for other code to act on. The
 * button shows its loading state while closing is true.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import com.google.gson.JsonObject

/** Only shows the close button when the sheet has lines. */
internal class PayrollScreenPayrollScreenClosure4x1x1x3(
    private val lines: List<JsonObject>,
    private val closing: MutableState<Boolean>,
    private val askClose: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // With an empty lines list nothing is emitted into the row.
        if (lines.isNotEmpty()) {
            // The remembered onClick captures askClose once, and that stays valid because only the
            // state's value changes.
            DButton(
                wt("pr_close"), Icons.Outlined.Lock, BtnKind.Primary,
                loading = closing.value,
                onClick = remember { { askClose.value = true } },
            )
        }
    }
}
