/*
 * Maps an order status string to a background and text color pair; "preparing" and "done" get
 * their own colors, and any other status falls back to blue.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.ui.graphics.Color
import az.noqta.desktop.ui.kit.NQ

object PosColors {
    fun statusBg(s: String) = when (s) {
        "preparing" -> NQ.softAmber
        "done" -> NQ.softGreen
        else -> NQ.softBlue
    }
    fun statusFg(s: String) = when (s) {
        "preparing" -> NQ.amberText
        "done" -> Color(0xFF059669)
        else -> NQ.blue
    }
}
