/*
 * Describes a request to relay (method, URL, headers, body, timeout, allow_public); every field is
 * nullable and defaults to null.
 */
package az.noqta.desktop.staff.data.remote

data class FiscalRelay(
    val method: String? = null,
    val url: String? = null,
    val headers: List<String>? = null,
    val body: String? = null,
    val timeout: Int? = null,
    val allow_public: Boolean? = null,
)
