package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.inter
import kotlin.math.abs

// Picks dark or white text for a background, by its YIQ brightness.
internal fun passText(c: Color): Color {
    val r = c.red * 255 * 299
    val g = c.green * 255 * 587
    val b = c.blue * 255 * 114
    // Pure yellow gives (255·299 + 255·587 + 0)/1000 ≈ 225.9 and takes dark text. Mid grey (0.5
    // each) gives 127.5 and takes white.
    val yiq = (r + g + b) / 1000
    return if (yiq >= 150f) Color(0xFF1A1A1A) else Color.White
}

/**
 * The QR is decorative. It looks like a QR code, with finder patterns,
 * but encodes nothing: a module grid whose three finder patterns sit
 * where a real code's do.
 */
@Composable
internal fun PassQr() {
    Canvas(
        modifier = Modifier
            .size(104.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(8.dp),
    ) { drawPassQrEmulation() }
}

internal fun DrawScope.drawPassQrEmulation() {
    val ink = Color.Black
    val n = size.width
    // The grid is 25 modules across. At 104dp less 8dp padding per side, the canvas is 88dp wide,
    // so each module is 3.52dp.
    val mod = n / 25f
    val eye = 7

    // The three finder patterns: 7×7 rings of concentric squares.
    fun finder(cx: Int, cy: Int) {
        for (dy in 0 until eye) {
            for (dx in 0 until eye) {
                // Chebyshev distance from the centre: rings 0–1 form the solid 3×3 core, ring 3
                // the outer border.
                val ring = maxOf(abs(dx - 3), abs(dy - 3))
                // Nothing is drawn here, so the white background shows as the gap.
                if (ring == 2) continue // the white gap
                drawRect(
                    color = ink,
                    topLeft = Offset((cx + dx) * mod, (cy + dy) * mod),
                    size = Size(mod, mod),
                )
            }
        }
    }
    finder(0, 0)
    // Starting at 18, the 7-module finder covers columns 18..24, ending flush with the grid edge.
    finder(18, 0)
    finder(0, 18)

    // Scatter a deterministic pattern across the data area so the gaps
    // read as modules. It never overlaps a finder.
    var seed = 0x2F5A17E3
    fun rnd(): Double {
        // Int arithmetic wraps on overflow, so this linear congruential step stays within 32 bits;
        // the fixed seed yields the same pattern on every redraw.
        seed = seed * 1664525 + 1013904223
        // Reading the bits as unsigned (0..2^32−1) and dividing by 2^32 gives a value in [0, 1).
        return (seed.toLong() and 0xFFFFFFFFL).toDouble() / 4294967296.0
    }
    for (y in 0 until 25) {
        for (x in 0 until 25) {
            // These bounds match the finder origins at 0 and 18, so random modules never land
            // inside a finder.
            val onFinder = (x < eye && y < eye) ||
                (x > 17 && y < eye) ||
                (x < eye && y > 17)
            if (onFinder) continue
            // About 55% of data modules come out dark.
            if (rnd() < 0.55) {
                drawRect(
                    color = ink,
                    topLeft = Offset(x * mod, y * mod),
                    size = Size(mod, mod),
                )
            }
        }
    }
}

@Composable
internal fun PassField(
    label: String,
    value: String,
    fg: Color,
    google: Boolean,
    valueSize: TextUnit,
    modifier: Modifier = Modifier,
    light: Boolean = false,
    end: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (end) Alignment.End else Alignment.Start,
    ) {
        // Google-style labels keep their case and have no tracking. Otherwise labels are
        // uppercased, smaller and spaced 0.6sp.
        Text(
            text = if (google) label else label.uppercase(),
            maxLines = 1,
            style = inter(if (google) 11.5.sp else 10.sp, color = fg.copy(alpha = 0.8f))
                .copy(letterSpacing = if (google) 0.sp else 0.6.sp),
        )
        Text(
            text = value,
            style = inter(valueSize, weight = if (light) FontWeight.Normal else FontWeight.SemiBold, color = fg),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Resolve any layout other than "left" or "center" to one of them. */
fun resolveLogoLayout(layout: String, logo: PreparedLogo?): String = when (layout) {
    "left", "center" -> layout
    else -> if (logo != null && logo.ratio >= 1.6f) "center" else "left"
}
