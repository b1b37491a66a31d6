/*
 * Holds the staff currency symbol, seeded from Prefs and saved back whenever update accepts a
 * change.
 */
package az.noqta.desktop.staff.data

import az.noqta.desktop.core.Prefs

object Money {
    // Valyuta simvolu Prefs-də saxlanır ki, açılışda dərhal görünsün.
    @Volatile
    var symbol: String = Prefs.str("staff_currency") ?: "₼"
        private set

    fun update(value: String?) {
        val s = value?.trim().orEmpty()
        // After trimming, values that are blank or longer than six characters are ignored.
        if (s.isEmpty() || s.length > 6) return
        if (s == symbol) return
        symbol = s
        Prefs.put("staff_currency", s)
    }
}
