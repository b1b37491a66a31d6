/*
 * Resolves receipt text styling from CSS-like class names. apply folds the recognized classes into
 * a copy of the current style, and text turns the result into a Compose TextStyle with black
 * monospace text.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The small subset of CSS the receipt template uses — stacked by the element's class list. Pure. */
data class RcStyle(
    val size: TextUnit = 13.sp,
    val bold: Boolean = false,
    val center: Boolean = false,
    val italic: Boolean = false,
    val upper: Boolean = false,
) {
    fun apply(cls: Set<String>, paper: Int): RcStyle {
        var s = this
        // The checks run in a fixed order, so a later match overrides an earlier one: with classes
        // rc and rc-small at paper 58, the size ends at 11.5sp, not 12sp.
        if ("rc" in cls && paper == 58) s = s.copy(size = 12.sp)
        if ("rc-c" in cls) s = s.copy(center = true)
        if ("rc-small" in cls) s = s.copy(size = 11.5.sp)
        if ("rc-venue" in cls) s = s.copy(size = 16.sp, bold = true)
        if ("rc-total" in cls) s = s.copy(size = 16.sp, bold = true)
        if ("rc-title" in cls) s = s.copy(bold = true, upper = true)
        if ("rc-note" in cls) s = s.copy(italic = true)
        return s
    }

    /**
     * Line height scales with size, so 16sp gives 21.6sp.
     */
    val text: TextStyle get() = TextStyle(
        color = Color.Black,
        fontSize = size,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        fontFamily = FontFamily.Monospace,
        textAlign = if (center) TextAlign.Center else TextAlign.Start,
        lineHeight = size * 1.35f,
    )
}
