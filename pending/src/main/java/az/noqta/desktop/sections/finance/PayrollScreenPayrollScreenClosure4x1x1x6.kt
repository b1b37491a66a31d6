package az.noqta.desktop.sections.finance

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt

import com.google.gson.JsonObject

/**
 * Mükafat/cərimə cədvəli (`adjust.isEmpty() ? FinEmpty(pr_adjust_none) : FinTable(...)`).
 */
internal class PayrollScreenPayrollScreenClosure4x1x1x6(
    private val adjust: List<JsonObject>,
    private val delAdjust: MutableState<JsonObject?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(finCard: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:PayrollScreen.kt#iegyaa")
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1067165811, changed, -1, "az.noqta.desktop.sections.finance.PayrollScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PayrollScreen.kt:118)")
        }
        // With no adjustments, only the empty-state text is drawn, and no table or columns are
        // built.
        if (adjust.isEmpty()) {
            composer.startReplaceGroup(-950837935)
            sourceInformation(composer, "118@6627L30")
            FinEmpty(wt("pr_adjust_none"), composer, 0)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-950835065)
            sourceInformation(composer, "123@7035L756,119@6683L1108")
            // There are seven columns, and their order must match the column indices handled by
            // PayrollAdjustRowRenderer. The last column has an empty header and holds the delete
            // button.
            val adjCols = listOf(
                FinCol(wt("pr_day"), (70).dp),
                FinCol(wt("timesheet_col_employee")),
                FinCol(wt("pr_adjust_kind"), (100).dp),
                FinCol(wt("pr_amount"), (110).dp, true),
                FinCol(wt("pr_mark_reason")),
                FinCol(wt("pr_by"), (120).dp),
                FinCol("", (34).dp, true),
            )
            // There is no footer and no row-click handler. Deleting is reached only through the
            // button in the last column.
            FinTable(
                cols = adjCols,
                rows = adjust,
                footer = false,
                onRow = null,
                renderCell = rememberComposableLambda(1783700001, true, PayrollAdjustRowRenderer(delAdjust), composer, 54),
                composer = composer,
                changed = 24576,
                mask = 12,
            )
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
