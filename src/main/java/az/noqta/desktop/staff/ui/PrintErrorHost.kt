package az.noqta.desktop.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.printing.PrintAlerts
import az.noqta.desktop.staff.printing.PrintFailure
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.touchVScroll

import kotlinx.coroutines.launch

/**
 * The persistent print-failure modal: shown whenever there are pending print failures, until the
 * operator retries or closes it. On Retry the failures are handed to a background retry job while
 * the card shows a busy state.
 */
@Composable
fun PrintErrorHost() {
    val failures = PrintAlerts.failures
    // The early return happens before any remember call, so busy starts again at false each time
    // the modal reappears after the list empties.
    if (failures.isEmpty()) return

    // Tied to this composition, so a running retry is cancelled if the modal leaves composition,
    // for example when the failure list becomes empty.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }

    // Non-dismissable except through its buttons — Retry re-sends, Close dismisses.
    Dialog(
        onDismissRequest = { /* non-dismissable: only Retry / Close dismiss the modal */ },
        properties =
            DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
    ) {
        PrintErrorCard(
            failures,
            busy.value,
            onRetry = {
                if (!busy.value) {
                    // Set before launching so a second click in the same frame sees busy and is
                    // ignored.
                    busy.value = true
                    // The failures list captured at click time is handed to the job, so failures
                    // added while it runs are not part of this retry; the guard above plus the
                    // disabled buttons keep a second job from starting.
                    scope.launch(block = PrintErrorHostPrintErrorHostClosure3x1x1x1(failures, busy))
                }
            },
            onClose = { PrintAlerts.dismiss() },
        )
    }
}

/**
 * Stateless card: the caller owns the busy flag and the actions, so this can be shown in isolation
 * with any list and flag.
 */
@Composable
fun PrintErrorCard(
    failures: List<PrintFailure>,
    busy: Boolean,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .width(460.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(NQ.white)
                .testTag("print-failed"),
    ) {
        // Header: Print icon + bold title.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Print, null, Modifier.size(22.dp), NQ.red)
            Spacer(Modifier.width(10.dp))
            Text(tr("print_failed_title"), style = inter(18.sp, FontWeight.Bold, NQ.black))
        }
        HorizontalDivider(color = NQ.border)

        // Body: scrollable list of failed printers, a hint, and the retry progress.
        Column(
            modifier =
                Modifier
                    .heightIn(max = 360.dp)
                    .touchVScroll(rememberScrollState())
                    .padding(horizontal = 22.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each failed printer on its own line: name + its last error; duplicate
            // failures of the same printer collapse to one line (×N).
            failures.groupBy { it.task.printer.id }.values.forEach { group ->
                val p = group.first().task.printer
                // A printer with a blank name is shown by its address, so a line never starts with
                // an empty label.
                val shown = p.name.ifBlank { p.address }
                // Two failures of one printer give " (×2)"; a single failure adds nothing.
                val count = if (group.size > 1) " (×${group.size})" else ""
                Text(
                    "$shown: ${group.last().error}$count",
                    style = inter(14.sp, FontWeight.Medium, NQ.black),
                )
            }
            Text(
                tr("print_failed_hint"),
                style = inter(13.sp, color = NQ.gray),
            )
            // Retry status text and progress bar, shown only while a retry is running.
            if (busy) {
                Text(
                    tr("print_retrying"),
                    style = inter(13.sp, color = NQ.tealText),
                )
                // No progress value is passed, so the bar is indeterminate and shows activity
                // rather than the share of printers done.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = NQ.tealDark,
                    trackColor = NQ.teal100,
                )
            }
        }
        HorizontalDivider(color = NQ.border)

        // Footer: right-aligned Close and Retry. While busy the buttons disable.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
        ) {
            // Close is disabled while busy, so a running retry cannot be dismissed mid-way through
            // this card.
            DButton(tr("print_close"), enabled = !busy, onClick = onClose)
            DButton(
                tr("retry"),
                icon = Icons.Outlined.Refresh,
                kind = BtnKind.Primary,
                enabled = !busy,
                busy = busy,
                onClick = onRetry,
            )
        }
    }
}
