package az.noqta.desktop.staff.data

import az.noqta.desktop.core.Session
import java.util.Locale

// ── Session permission helpers ────────────────────────────────────────
// The desktop only OFFERS areas the signed-in role can use. Non-employees
// see everything.

/** Non-employees, or managers with full access. */
val Session.canManageBranch: Boolean
    get() = !isEmployee || (isManager && managerFullAccess)

/**
 * Employees get the hall only with the hall permission; non-employees always do.
 */
val Session.canUseHall: Boolean
    get() = !isEmployee || canHall

/**
 * Either cook or barista permission opens the kitchen for an employee.
 */
val Session.canUseKitchen: Boolean
    get() = !isEmployee || canCook || canBarista

/**
 * Unlike the other checks, non-employees are not granted this by default; only owners or
 * full-access managers.
 */
val Session.canRunHub: Boolean
    get() = isOwner || (isManager && managerFullAccess)

// ── Formatting ────────────────────────────────────────────────────────

/** [formatAzn] in the receiver form, `x.formatAzn()`. */
@JvmName("formatAznOf")
fun Double.formatAzn(): String = formatAzn(this)

fun formatAzn(value: Double): String =
    String.format(Locale.US, "%,.2f", value)
        .replace(',', ' ') + " ${Money.symbol}"
