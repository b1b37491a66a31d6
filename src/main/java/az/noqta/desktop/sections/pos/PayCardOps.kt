package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s

/**
 * Kartlı ödeme işlemleri: kartı oku, telefonu siparişe bağla, hediye
 * puanlarını kullan, kart indirimi uygula.
 */
class PayCardOps(
    val lookup: suspend (String?) -> Pair<PayCardState?, String?>,
    val attach: suspend (String) -> Unit,
    val redeem: suspend (String, String) -> CardCall,
    /** Kart indirimi; verilmezse her zaman başarılı döner. */
    val discount: suspend (String, String) -> CardCall = { _, _ -> CardCall(true) },
) {
    // The cloud factory binds the order id, branch and phone once, so every callback posts against
    // the same order. Only the card serial and approval PIN vary per call.
    companion object {
        /** Sunucu yanıtını [CardCall]'a indirger: başarıda başlık, hatada mesaj
         *  ve onay gerekip gerekmediği. */
        internal fun cloudCall(result: ApiResult): CardCall = when (result) {
            is ApiResult.Ok -> {
                val d = result.result
                // A success result that is not a JSON object, such as an array or a primitive, is
                // not passed to obj(). The call still counts as successful and simply has no
                // title.
                val o = if (d.isJsonObject) d else null
                // A missing title, or a non-object result, yields an empty string instead of null.
                // Callers therefore always get a non-null title on success.
                CardCall(true, title = o?.let { obj(it) }?.s("title").orEmpty())
            }
            is ApiResult.Err -> CardCall(
                false, error = result.message,
                // "need_approval" kodu onay PIN'i istendiğini bildirir.
                needPin = result.code == "need_approval",
            )
        }

        /** Bulut API'si üzerinden çalışan işlemler. */
        fun cloud(orderId: String, branchId: Int, phone: String): PayCardOps = PayCardOps(
            lookup = { inPhone ->
                when (val r = Api.post("panel/loyalty-guest-lookup", mapOf("branch_id" to branchId, "serial" to inPhone))) {
                    is ApiResult.Ok -> (PayCardState.of(obj(r.result)) to null)
                    is ApiResult.Err -> null to r.message
                }
            },
            attach = { serial -> Api.post("panel/order-phone-update", mapOf("id" to orderId, "phone" to phone, "serial" to serial)) },
            redeem = { serial, pin -> cloudCall(Api.post("panel/order-reward-redeem", mapOf(
                "id" to orderId, "branch_id" to branchId, "serial" to serial, "approve_pin" to pin))) },
            discount = { serial, pin -> cloudCall(Api.post("panel/order-card-discount", mapOf(
                "id" to orderId, "branch_id" to branchId, "serial" to serial, "approve_pin" to pin))) },
        )
    }
}
