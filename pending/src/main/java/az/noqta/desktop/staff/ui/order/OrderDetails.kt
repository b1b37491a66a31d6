package az.noqta.desktop.staff.ui.order

import androidx.compose.ui.graphics.Color
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.ui.SC

/** Return reason codes paired with their translation keys. */
internal val RETURN_REASONS: List<Pair<String, String>> = listOf(
    "guest_changed" to "cancel_reason_guest_changed",
    "quality" to "cancel_reason_quality",
    "long_wait" to "cancel_reason_long_wait",
    "waiter_error" to "cancel_reason_waiter_error",
    "other" to "cancel_reason_other",
)

/**
 * Any status other than preparing or done is shown as new.
 */
fun statusColor(status: String): Color = when (status) {
    "preparing" -> SC.statusPreparing
    "done" -> SC.statusDone
    else -> SC.statusNew
}

fun statusLabel(status: String): String = when (status) {
    "preparing" -> tr("status_preparing")
    "done" -> tr("status_done")
    else -> tr("status_new")
}

/** The void label, followed by the translated void reason when one is given. */
fun voidLabel(reason: String?): String = buildString {
    append(wt("order_payment_void"))
    // A null or blank reason adds nothing after the void label.
    if (!reason.isNullOrBlank()) append(" · ").append(wt("cancel_reason_void_$reason"))
}

/** Formats a nine-digit number as +994 (XX) XXX-XX-XX; anything else stays as typed. */
fun prettyPhone(raw: String): String {
    // Only digits are kept and a leading 994 is dropped, so "+994 50 123 45 67" becomes
    // "501234567" and formats as +994 (50) 123-45-67.
    val d = raw.filter(Char::isDigit).removePrefix("994")
    return if (d.length == 9) "+994 (${d.take(2)}) ${d.substring(2, 5)}-${d.substring(5, 7)}-${d.substring(7)}"
    else raw
}
