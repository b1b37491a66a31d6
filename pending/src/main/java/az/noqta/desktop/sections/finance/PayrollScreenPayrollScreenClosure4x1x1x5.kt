package az.noqta.desktop.sections.finance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton

/**
 * Mükafat/cərimə əlavə etmə düyməsi (`onClick = { showAdjust = true }`).
 */
internal class PayrollScreenPayrollScreenClosure4x1x1x5(private val showAdjust: MutableState<Boolean>) :
    Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(finCard: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C116@6542L21,116@6479L84:PayrollScreen.kt#iegyaa")
        // Same skip rule as the other payroll blocks. Recomposition is bypassed only when the
        // inputs are unchanged and skipping is allowed.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(445955658, changed, -1, "az.noqta.desktop.sections.finance.PayrollScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PayrollScreen.kt:116)")
        }
        // The button is never shown as loading or disabled. A click only sets showAdjust to true;
        // nothing in this block sets it back to false.
        DButton(
            label = wt("pr_adjust_add"),
            icon = Icons.Outlined.Add,
            kind = BtnKind.Teal,
            loading = false,
            disabled = false,
            modifier = null,
            onClick = remember { { setShowAdjust(showAdjust, true) } },
            composer = composer,
            changed = 1573248,
            mask = 56,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
