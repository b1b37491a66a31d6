/*
 * Maps a row to a color: null when b(it, "active") is true, otherwise NQ.grayLight.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.ui.graphics.Color
import az.noqta.desktop.core.b
import az.noqta.desktop.ui.kit.NQ
import com.google.gson.JsonObject

internal object FinOpsScreenFinOpsScreenClosure3x1x1x5x1x1 : (JsonObject) -> Color? {
    override fun invoke(it: JsonObject): Color? =
        if (b(it, "active")) null else NQ.grayLight
}
