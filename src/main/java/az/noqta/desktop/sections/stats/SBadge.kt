/*
 * Holds badge text with its background and foreground colors.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.ui.graphics.Color

data class SBadge(val text: String, val bg: Color, val fg: Color)
