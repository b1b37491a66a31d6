/*
 * Pairs an optional link string with an optional amount, both null by default.
 */
package az.noqta.desktop.staff.data.remote

data class PayLinkResult(val url: String? = null, val amount: Double? = null)
