/*
 * Pairs a message with a resend callback that takes one String.
 */
package az.noqta.desktop.sections.stock

data class SApproval(val message: String, val resend: (String) -> Unit)
