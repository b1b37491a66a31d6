package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * Text box showing the given codes (newline-joined) in the mono font on a
 * light-gray rounded surface.
 */
internal fun PromoCodesScreenPromoCodesScreenClosure8x3x1(codes: List<String>): @Composable () -> Unit = {
    val s = codes.joinToString("\n")
    Text(
        s,
        style = inter(13.sp, color = NQ.black).copy(fontFamily = Mono),
        modifier = androidx.compose.ui.Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(NQ.grayLight)
            .padding(10.dp),
    )
}
