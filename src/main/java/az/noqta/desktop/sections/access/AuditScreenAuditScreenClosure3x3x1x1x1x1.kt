/*
 * Draws one audit entry as six cells laid side by side in a row: time, actor with place, action,
 * details, device with IP, and a copy button. The row data, the column specs and a branch map
 * state all come in through the constructor. The column specs are read by position, so `cols` must
 * hold at least six entries or indexing fails. The copy button writes the row's fields as
 * tab-separated text to the system clipboard and then shows a toast.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

// Cell builders for one audit row.
internal class AuditScreenAuditScreenClosure3x3x1x1x1x1(
    private val row: AuditRow,
    private val cols: List<AccCol>,
    private val branchesState: MutableState<Map<String, String>>,
) : ComposableBridge1(), @Composable (RowScope) -> Unit {
    /**
     * Each `cols[i]` sizes cell i through `accCol` against the caller's `RowScope`, so column
     * order here must match the order of `cols`.
     */
    @Composable
    override fun invoke(accRow: RowScope) {
        AccCell(DDate.show(row.created, true), Modifier.accCol(cols[0], accRow), size = 12f, maxLines = 1)
        Column(modifier = Modifier.accCol(cols[1], accRow)) {
            Text(
                who(row),
                style = inter(13.sp, FontWeight.SemiBold, NQ.black),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // Gets the whole `branchesState` object rather than its current value, leaving the map
            // lookup to `place`.
            Text(
                place(branchesState, row),
                style = inter(11.sp, color = NQ.gray),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
        Row(
            modifier = Modifier.accCol(cols[2], accRow).padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f, fill = false)` lets the action label shrink within the remaining width
            // without forcing it wider, so the `#id` suffix stays visible.
            Text(
                row.actionLabel,
                style = inter(13.sp, FontWeight.SemiBold, NQ.black),
                overflow = TextOverflow.Ellipsis, maxLines = 2,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The entity suffix appears only when `hasEntity` is true, for example action "Edit"
            // followed by " #42".
            if (row.hasEntity) {
                Text(
                    " #${row.entityId}", style = inter(11.sp, color = NQ.gray),
                    maxLines = 1,
                )
            }
        }
        // Empty details show a faint "—" placeholder; otherwise up to three lines of the text
        // appear in `text2` color.
        AccCell(row.detailsText.ifEmpty { "—" }, Modifier.accCol(cols[3], accRow).padding(end = 8.dp),
            color = if (row.detailsText.isEmpty()) NQ.faint else NQ.text2, size = 12f, maxLines = 3)
        Column(modifier = Modifier.accCol(cols[4], accRow)) {
            Text(
                row.device, style = inter(12.sp, color = NQ.text2),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            Text(
                row.ip, style = inter(11.sp, color = NQ.gray),
                maxLines = 1,
            )
        }
        Box(Modifier.accCol(cols[5], accRow), contentAlignment = Alignment.CenterEnd) {
            // `remember(row)` keeps the same click lambda across recompositions and rebuilds it
            // only when `row` changes.
            DIconButton(Icons.Outlined.ContentCopy, wt("payment_copy"), onClick = remember(row) {
                {
                    val text = listOf(
                        row.created, who(row), row.actionLabel, row.detailsText, row.device, row.ip,
                    ).joinToString("\t")
                    // Any exception from the clipboard call is caught and dropped, and the toast
                    // below is shown either way.
                    runCatching {
                        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
                    }
                    Toast.show(wt("payment_copied"))
                }
            })
        }
    }
}
