/*
 * Draws the discount choices in a flow row: one chip for each preset percentage (5, 10 and 20) and
 * a final custom chip. Each preset chip hands its percentage to paySheetApplyDisc, together with
 * the order, the callback and the shared busy, error, last and pin states. The custom chip only
 * calls onCustomDiscount.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.tr
import kotlinx.coroutines.CoroutineScope

internal class PosOrderDialogsPaySheetClosure6x9(
private val discPct: Double?,
private val discOther: Boolean,
private val onCustomDiscount: () -> Unit,
private val scope: CoroutineScope,
private val order: Order,
private val onOrder: (Order) -> Unit,
private val discBusyState: MutableState<Boolean>,
private val busyState: MutableState<Boolean>,
private val discErrorState: MutableState<String>,
private val discLastState: MutableState<Double>,
private val discPinState: MutableState<String>
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
	@Composable
	override fun invoke(flowRowScope: FlowRowScope) {
		listOf(5.0, 10.0, 20.0).forEach { p ->
			val pct = "${p.toInt()}%"
			// Doubles are compared exactly, so a discPct of 10.0 marks only the 10% chip, and a
			// null discPct marks no preset chip.
			val selected = discPct == p
			// The cache key includes p, so each chip keeps its own click lambda, and that lambda
			// is rebuilt when discPct or order changes.
			val onClick: () -> Unit = remember(discPct, scope, order, onOrder, p) {
				{
					paySheetApplyDisc(discPct, scope, discBusyState, busyState, discErrorState, discLastState, order, onOrder, discPinState, p)
				}
			}
			PosChoice(pct, selected, Modifier.widthIn(min = 56.dp), onClick)
		}
		// A percentage outside the preset chips counts as a custom discount
		val customSelected = if (discPct != null && !listOf(5.0, 10.0, 20.0).contains(discPct)) true else discOther
		val onClickCustom: () -> Unit = remember(onCustomDiscount) {
			{
				// The busy flags are read when the chip is clicked, not when it is drawn, so
				// clicking while a discount or payment is running does nothing.
				if (!discBusyState.value && !busyState.value) onCustomDiscount()
			}
		}
		PosChoice(tr("disc_custom"), customSelected, onClick = onClickCustom)
	}
}
