package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/**
 * One gift card. `code` is the card's code; `url` is the card's link.
 */
internal data class Gift(
    val id: Int,
    val code: String,
    val nominal: Double,
    val balance: Double,
    val status: String,
    val expires: String,
    val soldMethod: String,
    val buyerName: String,
    val buyerPhone: String,
    val recipient: String,
    val message: String,
    val created: String,
    val url: String
) {
    /** Recipient, buyer name and buyer phone, the non-empty ones joined with " · ". */
    val who: String get() = listOf(recipient, buyerName, buyerPhone)
        .filter { it.isNotEmpty() }
        .joinToString(" · ")

    companion object {
        // Builds a Gift from one JSON object. The arguments are positional, so their order must
        // follow the constructor exactly; swapping two strings such as buyer_name and buyer_phone
        // would still compile. Snake_case keys like sold_method map to camelCase fields.
        fun of(o: JsonObject) = Gift(
            o.i("id"), o.s("code"), o.d("nominal"), o.d("balance"),
            o.s("status"), o.s("expires"), o.s("sold_method"),
            o.s("buyer_name"), o.s("buyer_phone"), o.s("recipient"),
            o.s("message"), o.s("created"), o.s("url")
        )
    }
}
