/*
 * Every fiscal setting is nullable and defaults to null, so an instance can be built with only
 * some named arguments; has_merchant_id, has_password and has_key are only Boolean flags.
 */
package az.noqta.desktop.staff.data.remote

data class FiscalConfigDto(
    val provider: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val path: String? = null,
    val username: String? = null,
    val cashier: String? = null,
    val department_name: String? = null,
    val default_vat: String? = null,
    val test: Boolean? = null,
    val enabled: Boolean? = null,
    val has_merchant_id: Boolean? = null,
    val has_password: Boolean? = null,
    val has_key: Boolean? = null,
    val fiscal_mode: String? = null,
)
