package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale

// Grid of loyalty stamps in up to three rows; stamps past `filled` are drawn faded.
// The "logo" style draws the prepared logo on a white circle, other styles use their stamp icon.
@Composable
fun StampGrid(filled: Int, total: Int, style: String, tint: Color, logo: PreparedLogo?, modifier: Modifier) {
    // One row up to 6 stamps, two up to 12, otherwise three; there is no upper cap, so large
    // totals just widen the rows.
    val rows = if (total <= 6) 1 else if (total <= 12) 2 else 3
    // Ceiling division so every stamp gets a column, e.g. total 14 gives 3 rows of 5 columns, with
    // the last row holding 4.
    val cols = (total + rows - 1) / rows
    val icon = if (style == "logo") null else stampIcon(style)

    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // Each slot is square and takes the smaller of the per-column width and per-row height, so
        // the whole grid fits both ways.
        val slot = minOf(maxWidth / cols, maxHeight / rows)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            var i = 0
            for (r in 0 until rows) {
                Row {
                    var c = 0
                    // The `i < total` check ends a short last row early instead of drawing extra
                    // stamps.
                    while (c < cols && i < total) {
                        val done = i < filled
                        Box(modifier = Modifier.size(slot), contentAlignment = Alignment.Center) {
                            when {
                                // For the "logo" style with no logo, `icon` is null too, so the
                                // slot stays an empty box and keeps the grid spacing.
                                style == "logo" && logo != null -> Box(
                                    modifier = Modifier
                                        .size(slot * 0.8f)
                                        .alpha(if (done) 1f else 0.3f)
                                        .clip(CircleShape)
                                        .background(Color.White),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // This logo is tinted a fixed dark colour, not `tint`, so it
                                    // stays visible on the white circle.
                                    Image(
                                        bitmap = logo.bitmap,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(0.66f),
                                        contentScale = ContentScale.Fit,
                                        colorFilter = ColorFilter.tint(Color(0xFF111111), BlendMode.SrcIn),
                                    )
                                }
                                icon != null -> Image(
                                    bitmap = icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(slot * 0.8f).alpha(if (done) 1f else 0.25f),
                                    contentScale = ContentScale.Fit,
                                    colorFilter = ColorFilter.tint(tint, BlendMode.SrcIn),
                                )
                            }
                        }
                        // `i` carries on across rows, so the filled count runs left to right, then
                        // top to bottom.
                        c++; i++
                    }
                }
            }
        }
    }
}
