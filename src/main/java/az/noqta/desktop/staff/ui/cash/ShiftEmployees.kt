package az.noqta.desktop.staff.ui.cash

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.CashEmpDto

/** Növbə hesabatındakı işçi sətirləri üçün köməkçilər. */
object ShiftEmployees {
    fun name(e: CashEmpDto): String = e.name?.trim()?.takeIf { it.isNotEmpty() } ?: tr("desk_emp_none")
    /**
     * Tips of 0.004 or less print as a dash, so values that round to zero are not shown as an
     * amount.
     */
    fun tips(e: CashEmpDto): String = if (e.tips > 0.004) formatAzn(e.tips) else "—"
    /** `"Ad X (Y)"` → `Ad X` / `Y`; mötərizə yoxdursa ikinci hissə boşdur. */
    fun splitValue(v: String): Pair<String, String> {
        val t = v.trim()
        val i = t.indexOf(" (")
        // i > 0 needs text before " (", so "(Y)" alone stays whole; e.g. "Ad X (Y)" gives "Ad X"
        // and "Y".
        return if (i > 0 && t.endsWith(")")) t.substring(0, i).trim() to t.substring(i + 2, t.length - 1).trim()
        else t to ""
    }
}
