/*
 * Pairs a line title and its own course with a setter.
 */
package az.noqta.desktop.staff.ui.order

internal class NewLineCourse(val title: String, val own: Int?, val set: (Int?) -> Unit)
