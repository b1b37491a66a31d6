/*
 * Reports fiscal configuration: configured, enabled, provider, test and fiscal_mode, each nullable
 * with a null default.
 */
package az.noqta.desktop.staff.data.remote

data class FiscalStatus(
    val configured: Boolean? = null,
    val enabled: Boolean? = null,
    val provider: String? = null,
    val test: Boolean? = null,
    val fiscal_mode: String? = null,
)
