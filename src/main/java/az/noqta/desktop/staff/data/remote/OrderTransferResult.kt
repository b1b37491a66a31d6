package az.noqta.desktop.staff.data.remote

/** Sifariş köçürməsi cavabı: {source, target}. */
data class OrderTransferResult(
    val source: OrderDto? = null,
    val target: OrderDto? = null
)
