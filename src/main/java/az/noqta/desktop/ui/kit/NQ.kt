/*
 * Holds the app's colour palette as one shared object. Adaptive colours are getters that call
 * pick, which reads the Compose state flag dark on every access. A composable that reads one of
 * them therefore recomposes when dark flips. Fixed colours are plain values built once and never
 * change with the theme. themePref is likewise observable state, seeded from the NQ_QA_THEME
 * environment variable, then the stored "theme" preference, then "system". Nothing here derives
 * dark from it. The long alias tail only forwards to the primary colours.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import az.noqta.desktop.core.Prefs

/** App colour palette; the adaptive entries switch on [dark]. */
object NQ {
    /**
     * The app-level theme preference (system | light | dark), backed by observable
     * Compose state. Seeded from the QA override first, then the persisted
     * "theme" preference, falling back to "system".
     */
    var themePref by mutableStateOf(
        System.getenv("NQ_QA_THEME")
            ?: Prefs.str("theme") ?: "system"
    )

    // Mutable theme flag selecting the dark variant of every adaptive colour.
    var dark by mutableStateOf(false)

    /**
     * These four accents are fixed vals, evaluated once when the object is initialised, so they
     * stay the same however dark changes.
     */
    val Teal = Color(0xFF7CCDCB)
    val TealGradientEnd = Color(0xFF0F4F46)
    val TealDark = Color(0xFF14806E)
    val TealDarkHover = Color(0xFF0F6B5C)

    /** Picks the light or dark variant according to the current theme flag. */
    private fun pick(light: Color, dark: Color) = if (this.dark) dark else light

    /** Theme-adaptive accent text colour. */
    val TealText: Color
        get() = pick(Color(0xFF14806E), Color(0xFF3FBFA8))
    /**
     * The getter is re-run on each read, so a cached copy of the returned Color will not follow
     * later theme switches.
     */
    val Teal50: Color
        get() = pick(Color(0xFFE8F5F3), Color(0xFF15332E))
    val Teal100: Color
        get() = pick(Color(0xFFCDEAE7), Color(0xFF1B443C))

    /**
     * The names describe the light-theme role. Under dark, Black returns the pale 0xFFE7EFED and
     * White the deep 0xFF161F1E, so use them as foreground and surface roles.
     */
    val Black: Color get() = pick(Color(0xFF111827), Color(0xFFE7EFED))
    val Text2: Color get() = pick(Color(0xFF374151), Color(0xFFC8D3D1))
    val Gray: Color get() = pick(Color(0xFF6B7280), Color(0xFF93A4A1))
    val Faint: Color get() = pick(Color(0xFF9CA3AF), Color(0xFF6E7F7C))
    val White: Color get() = pick(Color(0xFFFFFFFF), Color(0xFF161F1E))

    // Foreground drawn on an accent fill; the same in both themes.
    val OnAccent = Color(0xFFFFFFFF)

    /**
     * Page background, secondary fill and divider, each adaptive through pick.
     */
    val Bg: Color get() = pick(Color(0xFFF9FAFB), Color(0xFF0E1514))
    val GrayLight: Color get() = pick(Color(0xFFF3F4F6), Color(0xFF1D2827))
    val Border: Color get() = pick(Color(0xFFE5E7EB), Color(0xFF2A3735))

    /** Soft (badge/banner) backgrounds. */
    val SoftOrange: Color get() = pick(Color(0xFFFFF7ED), Color(0xFF33261A))
    /**
     * Each soft tint pairs a pale light variant with a dark, low-contrast variant for dark mode.
     */
    val SoftAmber: Color get() = pick(Color(0xFFFEF3C7), Color(0xFF332C14))
    val SoftBlue: Color get() = pick(Color(0xFFEFF6FF), Color(0xFF172437))
    val SoftGreen: Color get() = pick(Color(0xFFECFDF5), Color(0xFF13302A))
    val SoftRed: Color get() = pick(Color(0xFFFEF2F2), Color(0xFF361C1C))

    /** Amber text colour. */
    val AmberText: Color get() = pick(Color(0xFF92400E), Color(0xFFFBBF24))

    /**
     * Red has no dark variant, like the fixed values below it.
     */
    val Red = Color(0xFFDC2626)
    /** Same in both themes. */
    val Orange = Color(0xFFEA580C)
    val OrangeDark = Color(0xFFC2410C)
    val Green = Color(0xFF10B981)
    val GreenBtn = Color(0xFF16A34A)
    val GreenDark = Color(0xFF15803D)
    val Blue = Color(0xFF2563EB)

    // The same colours under the other names the screens read them by.
    @get:JvmName("teal") val teal get() = Teal
    @get:JvmName("tealGradientEnd") val tealGradientEnd get() = TealGradientEnd
    @get:JvmName("tealDark") val tealDark get() = TealDark
    @get:JvmName("tealText") val tealText get() = TealText
    @get:JvmName("teal50") val teal50 get() = Teal50
    @get:JvmName("teal100") val teal100 get() = Teal100
    @get:JvmName("black") val black get() = Black
    @get:JvmName("text2") val text2 get() = Text2
    @get:JvmName("gray") val gray get() = Gray
    @get:JvmName("faint") val faint get() = Faint
    @get:JvmName("white") val white get() = White
    @get:JvmName("onAccent") val onAccent get() = OnAccent
    @get:JvmName("bg") val bg get() = Bg
    @get:JvmName("grayLight") val grayLight get() = GrayLight
    @get:JvmName("border") val border get() = Border
    @get:JvmName("softOrange") val softOrange get() = SoftOrange
    @get:JvmName("softAmber") val softAmber get() = SoftAmber
    @get:JvmName("softBlue") val softBlue get() = SoftBlue
    @get:JvmName("softGreen") val softGreen get() = SoftGreen
    @get:JvmName("softRed") val softRed get() = SoftRed
    @get:JvmName("amberText") val amberText get() = AmberText
    @get:JvmName("red") val red get() = Red
    @get:JvmName("orange") val orange get() = Orange
    @get:JvmName("orangeDark") val orangeDark get() = OrangeDark
    @get:JvmName("green") val green get() = Green
    @get:JvmName("blue") val blue get() = Blue
    /**
     * Aliases without a capitalised twin need no JvmName. Because each forwards through a getter,
     * an alias of an adaptive colour stays adaptive and an alias of a fixed one stays fixed.
     */
    val ink get() = Black
    val text get() = Black
    val text1 get() = Black
    val ink2 get() = Text2
    val metalDeep get() = Text2
    val ink3 get() = Gray
    val inkMuted get() = Gray
    val text3 get() = Gray
    @get:JvmName("textMuted") val textMuted get() = Gray
    /**
     * Both spellings exist, so both carry an explicit JvmName. Otherwise they would collide as
     * getTextMuted.
     */
    @get:JvmName("TextMuted") val TextMuted get() = Gray
    val gray500 get() = Gray
    val gray42 get() = Gray
    val ink4 get() = Faint
    val inkSubtle get() = Faint
    val textLight get() = Faint
    val gray400 get() = Faint
    val surface get() = White
    val bgSoft get() = Bg
    @get:JvmName("SurfaceAlt") val SurfaceAlt get() = GrayLight
    @get:JvmName("surfaceAlt") val surfaceAlt get() = GrayLight
    val panel2 get() = GrayLight
    val rowAlt get() = GrayLight
    val grayBg2 get() = GrayLight
    val barBorder get() = Border
    val primary get() = TealDark
    val brand get() = TealDark
    val teal700 get() = TealDark
    val aiStatTeal get() = Teal
    val teal200 get() = Teal
    val primaryLight get() = Teal50
    val tealLight get() = Teal100
    val danger get() = Red
    val error get() = Red
    val beetDeep get() = Red
    val dangerSoft get() = SoftRed
    val success get() = Green
    val greenDot get() = Green
    /**
     * Amber and amber both resolve to the adaptive AmberText text colour, not a fixed swatch.
     */
    @get:JvmName("Amber") val Amber get() = AmberText
    @get:JvmName("amber") val amber get() = AmberText
    val yellow get() = AmberText
    val yellowDot get() = AmberText
    val warn get() = AmberText
    val warning get() = AmberText
    val godownDeep get() = AmberText
    val warnSoft get() = SoftAmber
    val partiallyApproved get() = SoftAmber
    val purchase get() = Blue
    /**
     * With JvmName("Text") this getter no longer shares a JVM name with the lowercase text alias
     * above.
     */
    @get:JvmName("Text") val Text get() = Black
    @get:JvmName("Brand") val Brand get() = TealDark
    /** The accent as text and figures take it. */
    val Accent get() = TealText
    /**
     * surface2 follows GrayLight and switches with the theme.
     */
    val surface2 get() = GrayLight
    /**
     * PrChart6 maps to the fixed Blue, so this chart colour is identical in light and dark.
     */
    val PrChart6 get() = Blue
}
