/*
 * Renders the fiscal operations card as a Compose column body, plus a separate view for the report
 * log. The card reads one shared busy label to enable or disable every action button together.
 * Each click goes to the scope extension runSingle or runFieldTest, along with the shared log,
 * busy label and docs state, and runSingle also receives an operation key string. While a label is
 * set, it appears as a status line. Once the log has entries, it is shown as selectable text and
 * can be copied as newline-joined lines.
 */
package az.noqta.desktop.staff.ui.fiscal

import az.noqta.desktop.ui.kit.ComposableBridge1

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.FiscalDocRow
import az.noqta.desktop.staff.ui.order.copyToClipboard
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope

/**
 * Content of the fiscal operations card: connection test, shift status, shift open/close,
 * X-report, field test, the live busy line, and the copyable report log.
 */
internal class FiscalScreenFiscalScreenClosure2x1x1x2x1(
    private val scope: CoroutineScope,
    private val branchId: Int,
    private val repo: Repository,
    private val log: SnapshotStateList<String>,
    private val busyLabel: MutableState<String?>,
    private val docs: MutableState<List<FiscalDocRow>>,
    private val provider: MutableState<String>,
    private val host: MutableState<String>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Reading busyLabel.value here subscribes this content to it, so every change recomposes
        // the card; null means nothing is running.
        val busy = busyLabel.value
        val full = Modifier.fillMaxWidth()
        // idle feeds every button's enabled flag, so no action can be clicked while a busy label
        // is set.
        val idle = busy == null

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The translated label is passed to runSingle a second time, next to the operation
            // key, which is "info" for this button.
            DButton(tr("fiscal_test_connection"), enabled = idle, modifier = Modifier.weight(1f),
                onClick = { scope.runSingle(busyLabel, log, branchId, repo, docs, tr("fiscal_test_connection"), "info") })
            // Same pattern as the connection test, with the key "shift_status".
            DButton(tr("fiscal_shift_status"), enabled = idle, modifier = Modifier.weight(1f),
                onClick = { scope.runSingle(busyLabel, log, branchId, repo, docs, tr("fiscal_shift_status"), "shift_status") })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DButton(tr("fiscal_open_shift"), enabled = idle, modifier = Modifier.weight(1f),
                onClick = { scope.runSingle(busyLabel, log, branchId, repo, docs, tr("fiscal_open_shift"), "open_shift") })
            DButton(tr("fiscal_close_shift"), enabled = idle, modifier = Modifier.weight(1f),
                onClick = { scope.runSingle(busyLabel, log, branchId, repo, docs, tr("fiscal_close_shift"), "close_shift") })
        }
        DButton(tr("fiscal_x_report"), enabled = idle, modifier = full,
            onClick = { scope.runSingle(busyLabel, log, branchId, repo, docs, tr("fiscal_x_report"), "x_report") })

        Text(tr("fiscal_field_test_warning"), style = inter(12.5.sp, color = NQ.gray))
        // Unlike the other actions, the field test also gets the provider and host state and uses
        // runFieldTest instead of runSingle.
        DButton(tr("fiscal_field_test"), Icons.Outlined.Science, BtnKind.Teal,
            enabled = idle, modifier = full,
            onClick = { scope.runFieldTest(busyLabel, log, provider, host, branchId, repo, docs) })

        // Uses the same value that was read for idle, so the status line and the disabled buttons
        // always reflect one state.
        if (busy != null) {
            Text("${tr("fiscal_working")}  $busy", style = inter(13.5.sp, FontWeight.Medium, NQ.tealText))
        }
        // Because log is a SnapshotStateList, adding the first entry is enough to make this block
        // appear.
        if (log.isNotEmpty()) {
            SelectionContainer { FiscalScreenFiscalScreenClosure2x1x1x2x1x6(log).invoke() }
            // Copies exactly the newline-joined text that the log view displays.
            DButton(tr("fiscal_copy_report"), Icons.Outlined.ContentCopy,
                modifier = full,
                onClick = { copyToClipboard(log.joinToString("\n")) })
        }
    }
}

/** The report log as selectable monospaced lines. */
internal class FiscalScreenFiscalScreenClosure2x1x1x2x1x6(private val log: SnapshotStateList<String>) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Joining all entries into one Text lets the surrounding SelectionContainer select across
        // lines, and the monospace font keeps aligned report columns lined up.
        Text(log.joinToString("\n"), style = inter(12.sp, color = NQ.text2).copy(fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace))
    }
}
