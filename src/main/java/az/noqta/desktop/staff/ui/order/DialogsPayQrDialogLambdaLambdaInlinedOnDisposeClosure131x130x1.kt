/*
 * Clears the payment QR on the customer display when its disposable effect is disposed.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.DisposableEffectResult

import az.noqta.desktop.staff.ui.display.CustomerDisplay

class DialogsPayQrDialogLambdaLambdaInlinedOnDisposeClosure131x130x1 : DisposableEffectResult {
    override fun dispose() {
        CustomerDisplay.setPayQr(null)
    }
}
