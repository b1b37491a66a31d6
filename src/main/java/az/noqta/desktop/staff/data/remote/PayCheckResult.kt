/*
 * Holds three optional payment strings, each defaulting to null.
 */
package az.noqta.desktop.staff.data.remote

data class PayCheckResult(val payment_status: String? = null, val payment_method: String? = null, val payment_provider: String? = null)
