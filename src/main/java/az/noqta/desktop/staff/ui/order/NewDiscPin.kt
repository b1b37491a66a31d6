/*
 * Holds one discount entry's fields plus an optional error message.
 */
package az.noqta.desktop.staff.ui.order

internal data class NewDiscPin(val id: String, val kind: String, val value: String, val reason: String, val error: String? = null)
