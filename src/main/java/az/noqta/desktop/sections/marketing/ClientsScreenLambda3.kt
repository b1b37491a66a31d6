/*
 * Renders the points column of a guest history row in bold, using a stamp label, a "+" amount or
 * "—".
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.wt
import com.google.gson.JsonObject

internal object ClientsScreenLambda3 {
    val historyPointsCell: @Composable (JsonObject) -> Unit = {
            row -> MktText( value = when {
                // The stamp check comes first, so a row flagged with both a stamp and points shows
                // only the stamp label.
                b(row, "stamp_added") -> wt("guest_history_stamp_added")
                d(row, "points_added") != 0.0 -> "+" + Mkt.num(d(row, "points_added"))
                else -> "—"
            }, isBold = true, )
    }
}
