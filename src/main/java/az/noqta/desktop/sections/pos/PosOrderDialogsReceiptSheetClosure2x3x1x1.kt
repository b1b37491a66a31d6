/*
 * Runs as a coroutine body that prints the order's receipt through PosPrint.receipt with the
 * "receipt" kind. It then shows the returned message in statusState and clears printingState once
 * the print call returns.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PosOrderDialogsReceiptSheetClosure2x3x1x1(
private val orderId: String,
private val orderType: String,
private val browser: Boolean,
private val statusState: MutableState<String?>,
private val printingState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(coroutineScope: CoroutineScope) {
		val res = PosPrint.receipt(orderId, "receipt", orderType, browser = browser)
		statusState.value = res.message
		printingState.value = false
	}
}
