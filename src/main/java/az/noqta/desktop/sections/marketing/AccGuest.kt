package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt

import com.google.gson.JsonObject

import kotlin.math.abs

/** A guest with their account balance, limit and available amount. */
internal data class AccGuest(
    val id: Int,
    val name: String,
    val phone: String,
    val balance: Double,
    val limit: Double,
    val available: Double,
) {
    /**
     * A blank name shows as a dash so the title never starts with the separator.
     */
    val title get() = "${name.ifBlank { "—" }} · ${AzPhone.pretty(phone)}"

    /** Negative balance is shown as debt; otherwise as balance. */
    val balanceText get() = "${if (balance < 0) wt("ac_debt") else wt("ac_balance")} " +
            Mkt.money(abs(balance))

    companion object {
        // Balance, limit and available are read as doubles from acc_balance, acc_limit and
        // available.
        fun of(o: JsonObject) = AccGuest(
            id = i(o, "id"), name = s(o, "name"), phone = s(o, "phone"),
            balance = d(o, "acc_balance"), limit = d(o, "acc_limit"),
            available = d(o, "available"),
        )
    }
}
