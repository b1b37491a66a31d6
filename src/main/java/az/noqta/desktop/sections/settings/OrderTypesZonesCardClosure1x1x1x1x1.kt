/*
 * Draws one zone label as 11sp semi-bold gray Inter text, held to a single line.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** Single-line, ellipsized zone label. */
internal class OrderTypesZonesCardClosure1x1x1x1x1(
    private val t: String,
) {
    @Composable
    operator fun invoke() {
        // With maxLines set to 1, a label wider than the space it gets ends in an ellipsis rather
        // than wrapping onto a second line.
        Text(
            t,
            style = inter(11.sp, FontWeight.SemiBold, NQ.gray),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
