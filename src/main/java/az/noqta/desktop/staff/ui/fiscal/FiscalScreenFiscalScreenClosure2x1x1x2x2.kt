/*
 * Renders a shared mutable list of fiscal document records as a stack of rows, invoked as a
 * composable lambda that receives a ColumnScope. Each row pairs a status pill with a one-line
 * summary text, and both take their color from whether the status equals "ok". Reading docs.value
 * during composition makes Compose redraw the rows when that state changes.
 */
package az.noqta.desktop.staff.ui.fiscal

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.staff.data.remote.FiscalDocRow
import az.noqta.desktop.staff.ui.StatusPill
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

// Card content listing the latest fiscal documents, one row each.
internal class FiscalScreenFiscalScreenClosure2x1x1x2x2(
    private val docs: MutableState<List<FiscalDocRow>>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Only the first 15 entries are drawn, in list order. The label uses op, then kind, then
        // an empty string. A null or zero order id is left off, so order id 42 gives "<label>
        // #42".
        docs.value.take(15).forEach { d ->
            val what = fiscalKindLabel(d.op ?: d.kind ?: "").let { base ->
                if (d.order_id != null && d.order_id != 0) "$base #${d.order_id}" else base
            }
            // Only "ok" counts as success, so "uncertain" and "running" rows are drawn in red as
            // well.
            val ok = d.status == "ok"
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                // A null or unrecognised status falls to the else branch and shows ERR.
                StatusPill(
                    when (d.status) {
                        "ok" -> "OK"
                        "uncertain" -> "?"
                        "running" -> "…"
                        else -> "ERR"
                    },
                    if (ok) NQ.tealDark else NQ.red,
                )
                Spacer(Modifier.width(8.dp))
                // The time comes from the last 8 characters of created, cut to 5, so a value
                // ending "14:32:10" shows "14:32". Blank document numbers are skipped, and the
                // message is appended only on rows that are not ok.
                Text(
                    text = "$what · ${d.created?.takeLast(8)?.take(5) ?: ""}" +
                            (d.doc_number?.takeIf { it.isNotBlank() }?.let { " · №$it" } ?: "") +
                            (d.message?.takeIf { it.isNotBlank() && !ok }?.let { " — $it" } ?: ""),
                    style = inter(
                        12.5.sp, color = if (ok) NQ.black else NQ.red,
                    ),
                )
            }
        }
    }
}
