package az.noqta.desktop.staff.data.remote

/** Bir sifariş tipinin konfiqurasiyası. */
data class OrderTypeConfig(
    val service_pct: Double = 0.0,
    val price_pct: Double = 0.0,
    val vat: String? = null,
    val runner: Int = 1,
    val precheck_auto: Int = 0,
    val copies: Int = 1,
    val zones: List<DeliveryZoneDto>? = null,
    val enabled: Int? = null,
    val name: String? = null
)
