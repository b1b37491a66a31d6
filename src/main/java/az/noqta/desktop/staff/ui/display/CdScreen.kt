/*
 * A screen's id, index, bounds, and whether it is the main one.
 */
package az.noqta.desktop.staff.ui.display

data class CdScreen(val id: String, val index: Int, val x: Int, val y: Int, val w: Int, val h: Int, val main: Boolean)
