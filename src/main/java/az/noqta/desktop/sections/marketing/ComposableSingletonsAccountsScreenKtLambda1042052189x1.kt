/*
 * Renders the "by" field of a JsonObject row, read through s, as text.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

internal val ComposableSingletonsAccountsScreenKtLambda1042052189x1: @Composable (JsonObject) -> Unit = {
    MktText(s(it, "by"))
}
