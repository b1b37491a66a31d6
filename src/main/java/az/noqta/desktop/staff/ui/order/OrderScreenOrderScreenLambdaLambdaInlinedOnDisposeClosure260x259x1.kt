package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.DisposableEffectResult
import az.noqta.desktop.staff.ui.display.CustomerDisplay

/** On dispose, clear the order shown on the customer display. */
class OrderScreenOrderScreenLambdaLambdaInlinedOnDisposeClosure260x259x1 : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the customer display never keeps an order from a
     * closed screen.
     */
    override fun dispose() { CustomerDisplay.setOrder(null) }
}
