package az.noqta.desktop.ui.kit

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

/** Borçlu misafir {id,name,phone,debt}. */
data class DebtGuest(val id: Int, val name: String, val phone: String, val debt: Double) {
    /**
     * A blank name falls back to the formatted phone, so the label is never left empty by the name
     * alone.
     */
    val label: String get() = if (name.isBlank()) debtPhoneText(phone) else name

    companion object {
        fun of(o: JsonObject?): DebtGuest? {
            // A record with a missing or non-positive id yields null, not a guest.
            val obj = o?.takeIf { i(it, "id") > 0 } ?: return null
            return DebtGuest(i(obj, "id"), s(obj, "name").trim(), s(obj, "phone"), d(obj, "debt"))
        }
    }
}
