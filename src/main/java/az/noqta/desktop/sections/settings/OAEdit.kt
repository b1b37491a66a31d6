/*
 * Holds the owner-alert form state. from fills it from a server JsonObject, and form turns it back
 * into the string-keyed fields that are sent on save. Flags are written as "1" or "0", and
 * thresholds are normalized through num when it parses them.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.num
import com.google.gson.JsonObject

/**
 * Editable owner-alert settings: the delivery channels ([tg], [push], [emailOn] with its recipient)
 * and the event toggles with their thresholds. [form] builds the fields sent when saving.
 */
internal data class OAEdit(
    val tg: Boolean = false, val push: Boolean = false, val emailOn: Boolean = false, val email: String = "",
    val shift: Boolean = false,
    val cash: Boolean = false, val cashMin: String = "",
    val cancel: Boolean = false, val cancelMin: String = "",
    val delete: Boolean = false, val ret: Boolean = false,
    val discount: Boolean = false, val discountPct: String = "",
    val writeoff: Boolean = false, val writeoffMin: String = "",
    val digest: Boolean = false, val digestTime: String = "23:30",
) {
    /**
     * A threshold that num parses is sent as the toString of num's result; otherwise the raw text
     * is sent. An entry num cannot read is therefore still sent as typed and not dropped. The
     * email is trimmed, but digestTime is passed on unchanged.
     */
    fun form(): Map<String, Any> = mapOf(
        "tg_on" to b(tg), "push_on" to b(push), "email_on" to b(emailOn), "email" to email.trim(),
        "ev_shift" to b(shift),
        "ev_cash" to b(cash), "cash_min" to (num(cashMin)?.toString() ?: cashMin),
        "ev_cancel" to b(cancel), "cancel_min" to (num(cancelMin)?.toString() ?: cancelMin),
        "ev_delete" to b(delete), "ev_return" to b(ret),
        "ev_discount" to b(discount), "discount_pct" to (num(discountPct)?.toString() ?: discountPct),
        "ev_writeoff" to b(writeoff), "writeoff_min" to (num(writeoffMin)?.toString() ?: writeoffMin),
        "ev_digest" to b(digest), "digest_time" to digestTime,
    )
    /**
     * The companion's two-argument b(d, key) calls are the imported reader, not this encoder.
     */
    private fun b(v: Boolean) = if (v) "1" else "0"

    companion object {
        /**
         * Arguments are passed by position, so their order must follow the constructor's parameter
         * order. A blank digest_time falls back to "23:30", the same as the constructor default.
         */
        fun from(d: JsonObject) = OAEdit(
            b(d, "tg_on"), b(d, "push_on"), b(d, "email_on"), s(d, "email"),
            b(d, "ev_shift"),
            b(d, "ev_cash"), numStr(d(d, "cash_min")),
            b(d, "ev_cancel"), numStr(d(d, "cancel_min")),
            b(d, "ev_delete"), b(d, "ev_return"),
            b(d, "ev_discount"), numStr(d(d, "discount_pct")),
            b(d, "ev_writeoff"), numStr(d(d, "writeoff_min")),
            b(d, "ev_digest"), s(d, "digest_time").ifBlank { "23:30" },
        )
    }
}
