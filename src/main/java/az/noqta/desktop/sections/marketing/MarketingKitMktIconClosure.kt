/*
 * Draws a small tooltip label: the tip in 12sp black text on a white box with R8 shape and a 1dp
 * border.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

internal class MarketingKitMktIconClosure(private val tip: String) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clip comes before background so the white fill takes the R8 shape, and padding comes
        // last so the 8dp by 4dp gap sits inside the border.
        Text(tip, style = inter(size = 12.sp, color = NQ.black),
            modifier = Modifier.clip(R8).background(NQ.white).border(1.dp, NQ.border, R8).padding(8.dp, 4.dp))
    }
}
