/*
 * Maps stock states to colors; warn and purple are fixed ARGB values, and the rest come from the
 * NQ palette.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.graphics.Color

import az.noqta.desktop.ui.kit.NQ

/** Tone colors for stock states. */
object STone {
    val ok: Color get() = NQ.green
    /**
     * JvmName keeps Ok's getter from clashing with ok's getOk.
     */
    @get:JvmName("getOkTone") val Ok: Color get() = ok
    val warn: Color get() = Color(0xFFD97706)
    val danger: Color get() = NQ.red
    val info: Color get() = NQ.blue
    val muted: Color get() = NQ.gray
    val purple: Color get() = Color(0xFF8B5CF6)
}
