package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.remember

import az.noqta.desktop.core.wt

import com.google.gson.JsonObject

/**
 * Hesablanmış payroll sətirləri cədvəli
 * (`lines.isEmpty() ? FinEmpty(pr_none) : LinesTable(...)`). `onFineAdd` no-op-dur.
 */
internal class PayrollScreenPayrollScreenClosure4x1x1x4(
    private val lines: List<JsonObject>,
    private val withhold: SnapshotStateMap<Int, String>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(finCard: ColumnScope) {
        if (lines.isEmpty()) {
            FinEmpty(wt("pr_none"))
        } else {
            // No sheet is passed here (sheet = null). The pay callback is remembered once as a
            // no-op, so the draft table offers no way to pay.
            LinesTable(
                lines = lines,
                sheet = null,
                withhold = withhold,
                onPay = remember { { _: JsonObject, _: JsonObject -> } })
        }
    }
}
