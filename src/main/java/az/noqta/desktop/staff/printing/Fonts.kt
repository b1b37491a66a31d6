package az.noqta.desktop.staff.printing

import java.awt.Font

/**
 * Inter fonts bundled as classpath resources, loaded once on first use.
 * Falls back to a 12 pt SansSerif of the matching style if a font can't be loaded.
 */
internal object Fonts {
    /**
     * A loaded font has a size of 1 pt, so callers derive the size they need.
     */
    val regular: Font by lazy { load("inter_regular", Font.PLAIN) }
    val bold: Font by lazy { load("inter_bold", Font.BOLD) }

    private fun load(name: String, fallbackStyle: Int): Font {
        return runCatching {
            // A missing resource makes this throw, so it falls back like a font that fails to
            // parse.
            Fonts::class.java.getResourceAsStream("/fonts/$name.ttf")!!
                .use { Font.createFont(Font.TRUETYPE_FONT, it) }
        }.getOrElse { Font("SansSerif", fallbackStyle, 12) }
    }
}
