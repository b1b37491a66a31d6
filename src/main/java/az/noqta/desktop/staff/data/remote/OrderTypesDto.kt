package az.noqta.desktop.staff.data.remote

/** Sifariş tipləri: {types:{<key>:{...}}, fiscal_vat}. */
data class OrderTypesDto(
    val types: Map<String, OrderTypeConfig>? = null,
    val fiscal_vat: String? = null
)
