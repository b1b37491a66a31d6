package az.noqta.desktop.sections.finance

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.traceEventEnd

import az.noqta.desktop.core.wt

import com.google.gson.JsonObject

/**
 * Hesablanmış payroll sətirləri cədvəli
 * (`lines.isEmpty() ? FinEmpty(pr_none) : LinesTable(...)`). `onFineAdd` no-op-dur.
 */
internal class PayrollScreenPayrollScreenClosure4x1x1x4(
    private val lines: List<JsonObject>,
    private val withhold: SnapshotStateMap<Int, String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(finCard: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:PayrollScreen.kt#iegyaa")
        // Skip only when the changed bits mark the inputs as unchanged and the composer allows
        // skipping. Otherwise the body must run again.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1893095759, changed, -1, "az.noqta.desktop.sections.finance.PayrollScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PayrollScreen.kt:110)")
        }
        // The empty and non-empty branches use distinct replace-group keys. Switching between them
        // then replaces the slot contents instead of reusing the other branch's state.
        if (lines.isEmpty()) {
            composer.startReplaceGroup(-1801107578)
            sourceInformation(composer, "110@6214L23")
            FinEmpty(wt("pr_none"), composer, 0)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-1801105851)
            sourceInformation(composer, "111@6309L11,111@6267L54")
            // No employee is passed here (finEmp = null). The fine callback is remembered once as
            // a no-op, so this table offers no way to add a fine.
            LinesTable(
                lines = lines,
                finEmp = null,
                withhold = withhold,
                onFineAdd = remember { { _: JsonObject, _: JsonObject -> } },
                composer = composer,
                changed = 3504,
            )
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
