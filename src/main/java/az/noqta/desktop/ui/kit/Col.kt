/*
 * Holds a column title, a weight defaulting to 1 and an end flag.
 */
package az.noqta.desktop.ui.kit

data class Col(val title: String, val weight: Float = 1f, val end: Boolean = false)
