/*
 * Carries a single flag, ok, which stays false unless it is set to true.
 */
package az.noqta.desktop.staff.data.remote

data class TechPinCheckResult(val ok: Boolean = false)
