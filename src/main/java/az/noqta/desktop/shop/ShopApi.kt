package az.noqta.desktop.shop

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s

/** Client lookup + loyalty-level helpers for the clothing sale flow. */
object ShopApi {

    /** Normalise local input to `994XXXXXXXXX` (12 digits). Tolerates a typed
     *  leading `0`; returns null when it can't be a valid AZ number. */
    fun phone994(raw: String?): String? {
        var d = (raw ?: "").filter { it.isDigit() }
        // A ten-digit number with a typed leading 0, such as 0501234567, loses the 0 to leave nine
        // digits.
        if (d.length == 10 && d.startsWith("0")) d = d.drop(1)
        // Nine local digits get the 994 prefix, so 501234567 becomes 994501234567.
        if (d.length == 9) d = "994$d"
        // Any other length, or twelve digits without 994, yields null. Non-digit characters were
        // already stripped.
        return if (d.length == 12 && d.startsWith("994")) d else null
    }

    /** Resolve a number to a client, or null when not found / unreachable. */
    suspend fun lookup(raw: String?): ShopClient? {
        // An unusable number returns null without calling the server.
        val p = phone994(raw) ?: return null
        return (Api.get("shop/client-lookup", mapOf("phone" to p)) as? ApiResult.Ok)
            ?.let { ShopClient.of(it.result) }
    }

    /** The configured loyalty tiers with a positive key; empty when the
     *  endpoint/level set is unavailable. */
    suspend fun levels(): List<ShopLevel> {
        // A failed request or an absent result gives an empty list instead of an error.
        val settings = (Api.get("shop/settings") as? ApiResult.Ok)?.result?.let { obj(it) }
            ?: return emptyList()
        // Levels whose k is zero or negative are dropped.
        return settings.os("levels").map { ShopLevel(it.i("k"), it.s("name"), it.d("pct")) }
            .filter { it.k > 0 }
    }
}
