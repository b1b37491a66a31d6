/*
 * Renders a client's last visit through Mkt.utc as text in NQ.text2 colour.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import az.noqta.desktop.ui.kit.NQ

internal object ClientsScreenLambda1 {
    val lastVisitCell: @Composable (Guest) -> Unit = { it: Guest -> MktText(Mkt.utc(it.lastVisit), color = NQ.text2) }
}
