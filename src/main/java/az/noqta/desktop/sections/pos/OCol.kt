/*
 * Column with key, title and width weight; end defaults to false.
 */
package az.noqta.desktop.sections.pos

data class OCol(val key: String, val title: String, val weight: Float, val end: Boolean = false)
