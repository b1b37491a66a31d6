package az.noqta.desktop.staff.ui.cash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.remote.CashStateDto
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DNotice

import kotlinx.coroutines.CoroutineScope

/**
 * The ColumnScope receiver is what allows align(Alignment.CenterHorizontally), which centres this
 * column inside the caller's Column.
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
    // widthIn comes before fillMaxWidth, so the column fills the width only up to maxW. In biznes
    // mode it stays at the start edge instead of being centred.
    Column(
        (if (biznes) Modifier.widthIn(max = maxW) else Modifier.widthIn(max = maxW).align(Alignment.CenterHorizontally)).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        error.value?.let { DNotice(it) }
        info.value?.let { DNotice(it, false) }

        // A loaded state with no shift means the shift is closed. While state is still null,
        // neither this block nor the open-shift view is shown.
        if (state.value != null && s == null) {
            DCard(Modifier.widthIn(max = 520.dp)) {
                DClosedBlock(state, reportFor, scope, ops, float, busy, info, error)
            }
        }

        // Per-employee totals of the previous shift while no shift is open
        if (state.value != null && s == null) {
            // An empty by_employee list shows no card.
            state.value?.last_summary?.by_employee?.takeIf { it.isNotEmpty() }?.let {
                EmployeesCard(it, tr("desk_emp_last"))
            }
        }

        // An open shift needs both shift and summary. With a shift but no summary, nothing is
        // rendered here.
        if (s != null && sum != null) {
            OpenShift(
                s, sum,
                { moveKind.value = it },
                { closing.value = true },
            )
        }
    }
}
