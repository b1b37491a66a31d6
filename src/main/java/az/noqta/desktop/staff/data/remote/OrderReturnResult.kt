package az.noqta.desktop.staff.data.remote

/**
 * Qaytarış cavabı: qaytarış id-si, məbləğ, ödəniş üsulu və fiskal məlumat (olmaya da bilər).
 */
data class OrderReturnResult(
    val return_id: Int = 0,
    val amount: Double = 0.0,
    val method: String? = null,
    val fiscal: String? = null
)
