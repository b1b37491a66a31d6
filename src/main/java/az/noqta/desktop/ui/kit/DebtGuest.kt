/*
 * Builds debt guests from JSON objects and formats phone numbers for display; a guest's label
 * falls back to the formatted phone when its name is blank.
 */
package az.noqta.desktop.ui.kit

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

/** Borçlu misafir {id,name,phone,debt}. */
data class DebtGuest(val id: Int, val name: String, val phone: String, val debt: Double) {
    val label: String get() = if (name.isBlank()) debtPhoneText(phone) else name

    companion object {
        fun of(o: JsonObject?): DebtGuest? {
            // A null object or a non-positive id yields null, so every guest built here has a
            // positive id.
            val obj = o?.takeIf { i(it, "id") > 0 } ?: return null
            return DebtGuest(i(obj, "id"), s(obj, "name").trim(), s(obj, "phone"), d(obj, "debt"))
        }
    }
}

/** Telefonu göstərmək üçün formatlayır: 994 ilə başlayan 12 rəqəm «+994 XX XXX XX XX» şəklində, qalanları «+» ilə. */
fun debtPhoneText(p: String?): String {
    val d = (p ?: "").filter { it.isDigit() }
    // Non-digits are dropped first, so "+994 50 123 45 67" and "994501234567" both give "+994 50
    // 123 45 67"; other numbers just get a leading plus, and empty input stays empty.
    return if (d.length == 12 && d.startsWith("994")) {
        "+994 ${d.substring(3, 5)} ${d.substring(5, 8)} ${d.substring(8, 10)} ${d.substring(10)}"
    } else if (d.isEmpty()) "" else "+$d"
}
