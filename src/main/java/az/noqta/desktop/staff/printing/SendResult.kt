/*
 * Outcome of a send: error text or null, the attempt count, and a connect-failure flag.
 */
package az.noqta.desktop.staff.printing

data class SendResult(val error: String?, val attempts: Int, val connectFailed: Boolean = false)
