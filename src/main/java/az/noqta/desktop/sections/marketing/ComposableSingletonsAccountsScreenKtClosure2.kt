/*
 * Shows a row's "amount" through Mkt.money with mono set, prefixed "+" above zero; red below zero,
 * otherwise green, so zero shows green without sign.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import az.noqta.desktop.core.d
import az.noqta.desktop.ui.kit.NQ
import com.google.gson.JsonObject

internal val ComposableSingletonsAccountsScreenKtClosure2: @Composable (JsonObject) -> Unit = { m ->
    val a = d(m, "amount")
    MktText(
        (if (a > 0) "+" else "") + Mkt.money(a),
        tone = if (a < 0) NQ.red else NQ.green, mono = true,
    )
}
