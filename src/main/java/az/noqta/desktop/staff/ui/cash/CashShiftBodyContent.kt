package az.noqta.desktop.staff.ui.cash

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import az.noqta.desktop.staff.data.ApiResult

/**
 * Renders the body of the closed-shift card and opens a new shift. All its state comes from the
 * caller as MutableState, so the values it writes (state, reportFor, float text, busy, info,
 * error) are the same ones the caller reads, and reading them here ties recomposition to their
 * changes. A new instance is built on every composition of DClosedBlock, so it keeps nothing of
 * its own between frames.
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
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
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
                // The block renders only when the loaded state has a last shift. A missing counted
                // amount or diff shows as 0.0, and only a strictly positive diff gets a "+"
                // prefix: a diff of 2.5 shows as "+" followed by the formatted 2.5, while 0 or
                // null shows with no sign.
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
                    // Hands the last shift's id to the caller through reportFor and does nothing
                    // else here.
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
                    // Every keystroke passes through decimalInput before it is stored, so the
                    // field shows the filtered text, not the raw input.
                    DField(
                        label = tr("cash_float"),
                        value = floatText.value,
                        onValueChange = { floatText.value = decimalInput(it) },
                        modifier = Modifier.weight(1f),
                        numeric = true,
                    )
                    // busy is set before the coroutine starts, so the button shows as busy for the
                    // whole request. It is cleared after either result.
                    DButton(
                        tr("cash_open"), Icons.Outlined.LockOpen,
                        kind = BtnKind.Primary, busy = busy.value,
                        onClick = {
                            busy.value = true
                            scope.launch {
                                // A comma is turned into a dot so "12,5" parses as 12.5. Empty or
                                // unparseable text falls back to 0.0, so the request is sent as
                                // "0.0" rather than being blocked.
                                val f = floatText.value.replace(',', '.').toDoubleOrNull() ?: 0.0
                                // On failure, the server message goes into the error notice and
                                // any earlier info notice is cleared, so the two notices never
                                // come from different attempts.
                                when (val r = ops.open(f.toString())) {
                                    is ApiResult.Success -> {
                                        // The whole cash state is replaced with the returned DTO.
                                        // If that DTO carries a shift, the caller's checks switch
                                        // from the closed card to OpenShift on the next
                                        // composition. The float field is emptied only on success,
                                        // so a failed attempt keeps the typed amount.
                                        state.value = r.data; info.value = tr("cash_opened"); error.value = null
                                        floatText.value = ""
                                    }
                                    is ApiResult.Error -> { error.value = tr("cash_open_fail", r.message); info.value = null }
                                }
                                busy.value = false
                            }
                        },
                    )
                }
        }
    }

}

/**
 * Chooses the layout from the loaded cash state. While state is null, only the notices show.
 * Loaded state with no shift gives the closed card plus the last shift's per-employee totals.
 * OpenShift needs both a shift and a summary, so a shift without a summary shows only the notices.
 */
@Composable
fun ColumnScope.CashShiftBodyContent(
    biznes: Boolean,
    error: MutableState<String?>,
    info: MutableState<String?>,
    state: MutableState<CashStateDto?>,
    reportFor: MutableState<Int?>,
    scope: CoroutineScope,
    ops: CashOps,
    float: MutableState<String>,
    busy: MutableState<Boolean>,
    moveKind: MutableState<String?>,
    closing: MutableState<Boolean>,
) {
    val s = state.value?.shift
    val sum = state.value?.summary
    val maxW = if (biznes) 1200.dp else 1100.dp
    // widthIn comes before fillMaxWidth, so the column fills the available width up to the cap.
    // With biznes the column keeps its default start position at 1200 dp; otherwise it is centred
    // at 1100 dp.
    Column(
        (if (biznes) Modifier.widthIn(max = maxW) else Modifier.widthIn(max = maxW).align(Alignment.CenterHorizontally)).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        error.value?.let { DNotice(it) }
        info.value?.let { DNotice(it, false) }

        if (state.value != null && s == null) {
            DCard(Modifier.widthIn(max = 520.dp)) {
                DClosedBlock(state, reportFor, scope, ops, float, busy, info, error)
            }
        }

        // Per-employee totals of the previous shift while no shift is open
        if (state.value != null && s == null) {
            // The card is skipped both when the list is missing and when it is empty.
            state.value?.last_summary?.by_employee?.takeIf { it.isNotEmpty() }?.let {
                EmployeesCard(it, tr("desk_emp_last"))
            }
        }

        if (s != null && sum != null) {
            // OpenShift only reports intents. A chosen movement kind is stored in moveKind and a
            // close request sets closing to true, and the caller acts on both flags.
            OpenShift(
                s, sum,
                { moveKind.value = it },
                { closing.value = true },
            )
        }
    }
}

/** The closed-shift card: the last shift and the opening of a new one. */
@Composable
private fun ColumnScope.DClosedBlock(
    state: MutableState<CashStateDto?>, reportFor: MutableState<Int?>, scope: CoroutineScope, ops: CashOps,
    float: MutableState<String>, busy: MutableState<Boolean>, info: MutableState<String?>, error: MutableState<String?>,
) = CashShiftBodyContent(state, reportFor, scope, ops, float, busy, info, error).invoke(this)
