/*
 * Composable entry point that passes the cash shift, its summary and the modifier to DrawerCard
 * unchanged, adding no logic of its own.
 */
package az.noqta.desktop.staff.ui.cash

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import az.noqta.desktop.staff.data.remote.CashShiftDto
import az.noqta.desktop.staff.data.remote.CashSummaryDto

@Composable
fun CashShiftDrawerContent(s: CashShiftDto, sum: CashSummaryDto, m: Modifier) {
    DrawerCard(s, sum, m)
}
