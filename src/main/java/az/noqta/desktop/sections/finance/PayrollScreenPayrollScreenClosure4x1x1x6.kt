/*
 * Renders the bonus/fine list inside a column-scoped payroll card. An empty list shows a
 * placeholder. Otherwise a seven-column table is drawn, with each cell delegated to
 * PayrollAdjustRowRenderer, which shares the delAdjust state.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt

import com.google.gson.JsonObject

/**
 * Mükafat/cərimə cədvəli (`adjust.isEmpty() ? FinEmpty(pr_adjust_none) : FinTable(...)`).
 */
internal class PayrollScreenPayrollScreenClosure4x1x1x6(
    private val adjust: List<JsonObject>,
    private val delAdjust: MutableState<JsonObject?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(finCard: ColumnScope) {
        if (adjust.isEmpty()) {
            FinEmpty(wt("pr_adjust_none"))
        } else {
            // These seven columns match renderer indices 0 to 5, plus the delete button at index
            // 6. Only the amount column and the blank-header delete column pass true as the third
            // FinCol argument.
            val adjCols = listOf(
                FinCol(wt("pr_day"), (70).dp),
                FinCol(wt("timesheet_col_employee")),
                FinCol(wt("pr_adjust_kind"), (100).dp),
                FinCol(wt("pr_amount"), (110).dp, true),
                FinCol(wt("pr_mark_reason")),
                FinCol(wt("pr_by"), (120).dp),
                FinCol("", (34).dp, true),
            )
            // A new renderer is built for every cell call. It is constructed with delAdjust alone,
            // so each instance draws the same way for the same row and column.
            FinTable(
                cols = adjCols,
                rows = adjust,
                cell = { r, c -> PayrollAdjustRowRenderer(delAdjust)(r, c) })
        }
    }
}
