/*
 * Builds the app's Material theme around the bundled Inter font. NoqtaTheme works out the dark
 * flag from NQ.themePref and stores it in NQ.dark. It then builds a color scheme and a typography
 * from NQ values and Inter, and wraps the content in MaterialTheme. Inter is created once, on
 * first access, and the same family is shared by the inter helper, the InterFamily alias and the
 * theme typography.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** App-wide font: Inter, loaded lazily from the bundled font resources. Bold/SemiBold
 *  use the real face instead of a synthesized weight. */
val Inter: FontFamily by lazy {
    // Each weight maps to its own file, so styles asking for Medium, SemiBold or Bold get that
    // exact face.
    FontFamily(
        Font("fonts/inter_regular.ttf", FontWeight.Normal),
        Font("fonts/inter_medium.ttf", FontWeight.Medium),
        Font("fonts/inter_semibold.ttf", FontWeight.SemiBold),
        Font("fonts/inter_bold.ttf", FontWeight.Bold),
    )
}

/** [Inter] under the name some screens use. */
val InterFamily: FontFamily get() = Inter

/** Build a Compose TextStyle with Inter pre-applied. */
fun inter(size: TextUnit, weight: FontWeight = FontWeight.Normal, color: Color = Color.Unspecified): TextStyle =
    TextStyle(fontSize = size, fontWeight = weight, color = color, fontFamily = Inter)

@Composable
fun NoqtaTheme(content: @Composable () -> Unit) {
    // Read unconditionally; used when the preference is neither "dark" nor "light".
    val sys = isSystemInDarkTheme()
    // The stored preference wins over the system setting. For example, "light" gives false even on
    // a dark system, while any other value falls back to sys.
    NQ.dark = when (NQ.themePref) {
        "dark" -> true
        "light" -> false
        else -> sys
    }
    // Both branches pass the same NQ colors. They differ only in the default roles left unset
    // here, such as tertiary, which come from the dark or light base scheme.
    val scheme = if (NQ.dark) darkColorScheme(
        primary = NQ.tealDark, onPrimary = NQ.onAccent,
        secondary = NQ.orange,
        background = NQ.bg, onBackground = NQ.black, surface = NQ.white, onSurface = NQ.black,
        outline = NQ.border, error = NQ.red,
    ) else lightColorScheme(
        primary = NQ.tealDark, onPrimary = NQ.onAccent,
        secondary = NQ.orange,
        background = NQ.bg, onBackground = NQ.black, surface = NQ.white, onSurface = NQ.black,
        outline = NQ.border, error = NQ.red,
    )
    // Body, label, title and headlineSmall styles use Inter.
    val base = Typography()
    // Only these ten styles are overridden. The display, headlineLarge and headlineMedium styles
    // keep Material's defaults and do not use Inter.
    val typo = Typography(
        bodyLarge = base.bodyLarge.copy(fontFamily = Inter, fontSize = 14.sp),
        bodyMedium = base.bodyMedium.copy(fontFamily = Inter, fontSize = 13.sp),
        bodySmall = base.bodySmall.copy(fontFamily = Inter, fontSize = 12.sp),
        labelLarge = base.labelLarge.copy(fontFamily = Inter),
        labelMedium = base.labelMedium.copy(fontFamily = Inter),
        labelSmall = base.labelSmall.copy(fontFamily = Inter),
        titleLarge = base.titleLarge.copy(fontFamily = Inter, fontWeight = FontWeight.Bold),
        titleMedium = base.titleMedium.copy(fontFamily = Inter, fontWeight = FontWeight.SemiBold),
        titleSmall = base.titleSmall.copy(fontFamily = Inter, fontWeight = FontWeight.SemiBold),
        headlineSmall = base.headlineSmall.copy(fontFamily = Inter, fontWeight = FontWeight.Bold),
    )
    MaterialTheme(colorScheme = scheme, typography = typo, content = content)
}
