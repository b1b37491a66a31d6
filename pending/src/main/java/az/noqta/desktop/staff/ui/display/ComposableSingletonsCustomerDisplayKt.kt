package az.noqta.desktop.staff.ui.display

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import az.noqta.desktop.staff.printing.ReceiptAssets
import az.noqta.desktop.ui.kit.rememberRemoteImage

object `ComposableSingletons$CustomerDisplayKt` {
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$_722082714`: Function2<Composer, Int, Unit> = composableLambdaInstance(-722082714, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C130@5762L69,131@5860L71,132@5957L116,133@6090L85:CustomerDisplay.kt#l2tsby")
        // The lambda takes no parameters of its own, so only the change bits and skipping state
        // decide whether to skip.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-722082714, changed, -1,
                    "az.noqta.desktop.staff.ui.display.ComposableSingletons\$CustomerDisplayKt.lambda\$-722082714.<anonymous> (CustomerDisplay.kt:130)")
            }
            // Blank logo or photo strings become null so no image load is attempted; the photo is
            // requested at 1920 and the logo at 640.
            val logo = rememberRemoteImage(CustomerDisplay.logo?.takeUnless { it.isBlank() }, 640, false, composer, 48, 4)
            val photo = rememberRemoteImage(CustomerDisplay.photo?.takeUnless { it.isBlank() }, 1920, false, composer, 48, 4)
            // The QR bitmap is rebuilt only when the payment link changes.
            val payQr = CustomerDisplay.payQr
            // The QR bitmap is cached in this group and keyed on payQr, so it is rebuilt only when
            // the link changes.
            composer.startReplaceGroup(5004770)
            sourceInformation(composer, "CC(remember):CustomerDisplay.kt#9igjgp")
            val invalid = composer.changed(payQr)
            val cached = composer.rememberedValue()
            val qr: ImageBitmap?
            if (!invalid && cached !== Composer.Empty) {
                qr = cached as ImageBitmap?
            } else {
                // A null link or a null result from ReceiptAssets.qr leaves qr null, and that null
                // is cached too until payQr changes.
                qr = CustomerDisplay.payQr?.let { ReceiptAssets.qr(it, 900)?.toComposeImageBitmap() }
                composer.updateRememberedValue(qr)
            }
            composer.endReplaceGroup()
            CustomerDisplayContent(CustomerDisplay.venue, logo, photo, CustomerDisplay.order, qr, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>
}
