/*
 * Composable that passes the list of cash moves and the modifier to MovesCard unchanged.
 */
package az.noqta.desktop.staff.ui.cash

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import az.noqta.desktop.staff.data.remote.CashMoveDto

@Composable
fun CashShiftMovesContent(moves: List<CashMoveDto>, m: Modifier) {
    MovesCard(moves, m)
}
