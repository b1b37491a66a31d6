/*
 * Defines a stateless composable lambda that destructures a Triple of title, value and icon in its
 * parameter list and draws them in one rounded, bordered Row that fills whatever size its caller
 * gives it. Colours come from the NQ palette and text styles from the inter helper.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** Stat card: uppercase title and value on the left, tinted icon badge on the right. */
internal val ComposableSingletonsMarketingKitKtClosure3: @Composable (Triple<String, String, ImageVector>) -> Unit = { (title, value, icon) ->
    Row(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(NQ.white)
            .border(1.dp, NQ.border, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives this column all the width left after the fixed badge, so long text
        // shrinks here instead of pushing the badge out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The title is held to one ellipsized line so the card height stays fixed, and it is
            // uppercased at render time, so callers may pass any case.
            Text(
                title.uppercase(), style = inter(10.5.sp, FontWeight.Medium, NQ.gray).copy(letterSpacing = 0.5.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // "tnum" selects tabular figures so digits share one width; without an overflow
            // setting, an overlong value is clipped rather than ellipsized.
            Text(
                value,
                style = inter(22.sp, FontWeight.Bold, NQ.black)
                    .copy(fontFeatureSettings = "tnum"),
                maxLines = 1,
            )
        }
        // The badge background is the icon tint at 13% alpha, and the null content description
        // leaves the icon out of accessibility output.
        Box(
            Modifier.padding(start = 6.dp).size(36.dp).clip(RoundedCornerShape(10.dp))
                .background(NQ.tealDark.copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(18.dp), tint = NQ.tealDark) }
    }
}
