/*
 * Renders a row's text: a label keyed by its "kind", plus " · " and a method label when sn(m,
 * "method") is non-null, plus " #id" only when "order_id" exceeds zero.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import com.google.gson.JsonObject

internal val ComposableSingletonsAccountsScreenKtClosure: @Composable (JsonObject) -> Unit = { m ->
    MktText(
        wt("ac_k_${s(m, "kind")}") +
            (sn(m, "method")?.let { " · " + wt("order_payment_method_$it") } ?: "") +
            if (i(m, "order_id") > 0) " #${i(m, "order_id")}" else "",
    )
}
