/*
 * Holds one ledger payload with every field built once from the given JsonObject. It has a limit,
 * per-employee summaries, journal rows, a totals object and two permission flags.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/* ════════════════ Hesab modulları ════════════════ */
internal class Ledger(o: JsonObject) {
    val limit = d(o, "limit")
    /**
     * Arguments are positional, so their order must follow the LedgerEmp constructor. Reordering
     * them silently swaps values between fields.
     */
    val employees = os(o, "employees").map { LedgerEmp(
        i(it, "id"), s(it, "name"), i(it, "meals"), d(it, "meal_cost"), d(it, "meal_debt"),
        d(it, "advances"), d(it, "repaid"), d(it, "balance"), d(it, "eaten_today")) }
    val journal = os(o, "journal").map { LedgerRow(
        s(it, "at"), s(it, "employee"), s(it, "kind"), d(it, "amount"), d(it, "cost"),
        s(it, "method"), i(it, "order_id"), s(it, "note"), s(it, "by")) }
    val totals = o(o, "totals")
    val canPay = b(o, "can_pay")
    val canConfig = b(o, "can_config")
}
