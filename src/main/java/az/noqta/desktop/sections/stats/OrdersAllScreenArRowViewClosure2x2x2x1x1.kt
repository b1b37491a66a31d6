package az.noqta.desktop.sections.stats

import androidx.compose.runtime.MutableState

import az.noqta.desktop.sections.pos.PosPrint
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/** Prints an archive row's receipt or pre-check, to the printers or the browser, and shows the outcome. */
internal class OrdersAllScreenArRowViewClosure2x2x2x1x1(
    private val r: ArRow,
    private val kind: String,
    private val browser: Boolean,
    private val printing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val res = PosPrint.receipt(r.id, kind, r.orderType, browser = browser)
        printing.value = false
        res.message?.let { Toast.show(it) }
    }
}
