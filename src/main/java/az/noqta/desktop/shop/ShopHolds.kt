/*
 * Saves held orders to the `shop/hold-save` endpoint and builds their table labels.
 */
package az.noqta.desktop.shop

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Save held orders by phone and name via `hold-save`. */
object ShopHolds {
    /**
     * The label is a pause mark, the date `days` ahead as dd.MM, then the trimmed name, cut to 50
     * characters.
     */
    fun tableName(name: String, days: Int, today: LocalDate): String =
        "⏸ ${today.plusDays(days.toLong()).format(DateTimeFormatter.ofPattern("dd.MM"))} ${name.trim()}".trim().take(50)

    /**
     * When phone994 returns null, the phone is sent as an empty string.
     */
    suspend fun save(orderId: String, days: Int, phoneRaw: String, name: String): ApiResult =
        Api.post("shop/hold-save", mapOf(
            "order_id" to orderId, "days" to days.toString(),
            "phone" to (ShopApi.phone994(phoneRaw) ?: ""), "name" to name.trim(),
        ))
}
