/*
 * Holds three ARGB colours; navy and navyEnd return Navy and NavyEnd under those JVM getter names.
 */
package az.noqta.desktop.terminal

import androidx.compose.ui.graphics.Color

/** Colour palette of the POS terminal. */
object TermColors {
    val Navy = Color(0xFF0F172A)
    val NavyEnd = Color(0xFF0F3D3A)
    val Dot = Color(0xFF2DD4BF)
    @get:JvmName("navy") val navy get() = Navy
    @get:JvmName("navyEnd") val navyEnd get() = NavyEnd
}
