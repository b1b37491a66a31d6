package az.noqta.desktop.staff.ui.cash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.LockClock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.CashStateDto
import az.noqta.desktop.staff.ui.IconTile
import az.noqta.desktop.staff.ui.decimalInput
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the closed-shift state as the body of a column. It shows the last shift summary and lets
 * the user enter an opening float and open a new shift.
 */
private class CashShiftBodyContent(
    private val state: MutableState<CashStateDto?>,
    private val reportFor: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val ops: CashOps,
    private val floatText: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val error: MutableState<String?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        columnScope.apply {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconTile(
                        Icons.Outlined.LockClock,
                        NQ.gray,
                        NQ.grayLight,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        tr("cash_closed_state"),
                        style = inter(18.sp, FontWeight.Bold, NQ.black),
                    )
                }
                // This block renders only when there is a previous shift. A null counted or diff
                // amount shows as 0.0.
                state.value?.last?.let { last ->
                    // Summary of the last closed shift with a link to its report.
                    Text(
                        tr(
                            "cash_last",
                            last.closed_at.orEmpty(), formatAzn(last.counted ?: 0.0),
                            "${if ((last.diff ?: 0.0) > 0) "+" else ""}${formatAzn(last.diff ?: 0.0)}",
                        ),
                        style = inter(13.sp, color = NQ.gray),
                    )
                    // Setting reportFor to the last shift's id is what requests its report.
                    // Nothing is loaded here.
                    DButton(
                        tr("cash_rep_open"),
                        Icons.AutoMirrored.Outlined.ReceiptLong,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { reportFor.value = last.id },
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    DField(
                        label = tr("cash_float"),
                        value = floatText.value,
                        onValueChange = { floatText.value = decimalInput(it) },
                        modifier = Modifier.weight(1f),
                        numeric = true,
                    )
                    DButton(
                        tr("cash_open"), Icons.Outlined.LockOpen,
                        kind = BtnKind.Primary, busy = busy.value,
                        onClick = {
                            busy.value = true
                            scope.launch {
                                // Both "," and "." are accepted as the decimal separator, so
                                // "12,50" parses as 12.5. Empty or unparsable text opens the shift
                                // with a float of 0.0 instead of showing an error.
                                val f = floatText.value.replace(',', '.').toDoubleOrNull() ?: 0.0
                                when (val r = ops.open(f)) {
                                    is CallResult.Ok -> {
                                        // A successful open replaces the whole cash state with the
                                        // returned DTO and clears any previous error. The success
                                        // message and the error are mutually exclusive.
                                        state.value = r.value; info.value = tr("cash_opened"); error.value = null
                                        // The float field is emptied only on success, so after a
                                        // failure the entered amount stays in the field for a
                                        // retry.
                                        floatText.value = ""
                                    }
                                    is CallResult.Err -> { error.value = tr("cash_open_fail", r.message); info.value = null }
                                }
                                // Reached on both the Ok and Err branches, so the open button is
                                // re-enabled once the call returns with either result.
                                busy.value = false
                            }
                        },
                    )
                }
        }
    }

}
