/*
 * Holds payment settings as nullable strings and Boolean flags, every one defaulting to null.
 */
package az.noqta.desktop.staff.data.remote

/**
 * A null flag stays distinct from an explicit false.
 */
data class PaymentConfigDto(val provider: String? = null, val terminal: String? = null, val test: Boolean? = null, val enabled: Boolean? = null, val merch_name: String? = null, val has_gateway_public_key: Boolean? = null, val merchant_key_installed: Boolean? = null, val merchant_public_key: String? = null)
