package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * Renders a card swatch filled with color, showing a logo followed by the title. A decoded logo
 * bitmap takes precedence over logoPath, and when neither is available, no image slot is laid out.
 */
@Composable
internal fun CardPreview(
    color: Color,
    logo: ImageBitmap?,
    logoPath: String,
    title: String,
    modifier: Modifier,
) {
    // Drives text contrast: dark text on light backgrounds, white text otherwise.
    val light = Mkt.isLight(color)
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(color)
            .border(1.dp, NQ.border, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The size request is bounded by the width and height caps, so the logo box never grows
        // past 70x44 dp even if the parent offers more.
        val logoModifier = Modifier
            .widthIn(max = 70.dp)
            .heightIn(max = 44.dp)
            .size(width = 70.dp, height = 44.dp)
        when {
            logo != null -> Image(
                bitmap = logo, contentDescription = null, modifier = logoModifier,
                contentScale = ContentScale.Fit,
            )
            // A blank path is treated as no logo, so no image request is made for it.
            logoPath.isNotBlank() -> MktRemoteImage(logoPath, logoModifier)
        }
        // Dimmed text when only the logo-only placeholder label is shown.
        val nameColor = if (light) {
            // An empty title shows a placeholder label, drawn at lower alpha so it reads as a hint
            // rather than a name.
            Color.Black.copy(alpha = if (title.isEmpty()) 0.4f else 0.85f)
        } else {
            Color.White.copy(alpha = if (title.isEmpty()) 0.55f else 1f)
        }
        // Weight 1 lets the text take the space left after the logo and ellipsize after two lines.
        Text(
            text = title.ifEmpty { wt("loyalty_logo_only_label") },
            style = inter(14.sp, FontWeight.SemiBold, nameColor),
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}
