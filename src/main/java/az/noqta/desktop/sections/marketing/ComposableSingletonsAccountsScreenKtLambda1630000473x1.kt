/*
 * Reads a row's "at" string through s and shows it formatted by Mkt.dt.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

internal val ComposableSingletonsAccountsScreenKtLambda1630000473x1: @Composable (JsonObject) -> Unit = {
    MktText(Mkt.dt(s(it, "at")))
}
