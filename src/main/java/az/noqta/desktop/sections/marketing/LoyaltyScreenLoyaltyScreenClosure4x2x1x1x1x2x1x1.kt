package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * Downloads the Apple Wallet pass and saves it as loyalty-card.pkpass.
 */
internal class LoyaltyScreenLoyaltyScreenClosure4x2x1x1x1x2x1x1 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null response, or one without the zip signature, ends in the not-configured toast
        // instead of a saved file.
        val d = Api.bytes("pass/download")
        // A .pkpass is a zip archive, so a valid pass starts with the "PK" signature.
        if (d != null && d.size >= 2 && d[0] == 'P'.code.toByte() && d[1] == 'K'.code.toByte())
            Mkt.saveBytes("loyalty-card.pkpass", d)
        else Toast.show(wt("loyalty_not_configured"))
    }
}
