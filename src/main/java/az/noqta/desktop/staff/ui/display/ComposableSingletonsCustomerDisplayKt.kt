package az.noqta.desktop.staff.ui.display

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toComposeImageBitmap
import az.noqta.desktop.staff.printing.ReceiptAssets
import az.noqta.desktop.ui.kit.rememberRemoteImage

/** The customer display window's body: the venue's art, the open order and the payment QR as they stand now. */
internal object ComposableSingletonsCustomerDisplayKt : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // Blank logo or photo strings become null so no image load is attempted; the photo is
            // requested at 1920 and the logo at 640.
            val logo = rememberRemoteImage(CustomerDisplay.logo?.takeUnless { it.isBlank() }, 640, false)
            val photo = rememberRemoteImage(CustomerDisplay.photo?.takeUnless { it.isBlank() }, 1920, false)
            // The QR bitmap is rebuilt only when the payment link changes.
            val payQr = CustomerDisplay.payQr
            // A null link or a null result from ReceiptAssets.qr leaves qr null, and that null
            // is cached too until payQr changes.
            val qr = remember(payQr) { payQr?.let { ReceiptAssets.qr(it, 900)?.toComposeImageBitmap() } }
            CustomerDisplayContent(CustomerDisplay.venue, logo, photo, CustomerDisplay.order, qr)
    }
}

/** The customer display's body as the window shows it. */
@Composable
fun CustomerDisplayLive() = ComposableSingletonsCustomerDisplayKt()
