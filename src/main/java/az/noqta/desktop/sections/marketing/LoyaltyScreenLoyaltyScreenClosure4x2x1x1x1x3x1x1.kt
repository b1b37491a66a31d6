package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast
import java.net.URI
import kotlinx.coroutines.CoroutineScope

// Google Wallet: follows the pass/download-google redirect and opens the target,
// unless the target host still contains "noqta".
internal class LoyaltyScreenLoyaltyScreenClosure4x2x1x1x1x3x1x1 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val u = MktHttp.redirectTarget("pass/download-google")
        // A target with no host counts as an empty host and is opened; a missing redirect shows
        // the generic error.
        if (u != null && !(URI(u).host ?: "").contains("noqta")) Mkt.open(u)
        else Toast.show(tr("error_generic"))
    }
}
