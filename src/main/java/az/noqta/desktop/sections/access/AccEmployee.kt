/*
 * Builds an access-section employee record from a Gson JsonObject by mapping each snake_case JSON
 * key to one constructor field, with defaults filled in where the JSON has blank values.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

/**
 * Immutable employee row. hourlyRate is the only nullable field, so callers must treat a missing
 * rate differently from a zero rate.
 */
data class AccEmployee(
    val id: Int,
    val name: String,
    val position: String,
    val phone: String,
    val image: String,
    val hasLogin: Boolean,
    val hasPin: Boolean,
    val has2fa: Boolean,
    val hourlyRate: Double?, // null when absent or blank
    val salaryMonth: Double,
    val salesPct: Double,
    val salesBase: String,
    val role: String,
    val isLegacyRole: Boolean,
) {
    companion object {
        /**
         * hourly_rate becomes null unless the key is present and its s value is non-blank, so d is
         * called only on a filled field. Blank sales_base and role fall back to "own" and
         * "waiter".
         */
        fun from(o: JsonObject): AccEmployee = AccEmployee(
            id = o.i("id"),
            name = o.s("name"),
            position = o.s("position"),
            phone = o.s("phone"),
            image = o.s("image"),
            hasLogin = o.b("has_login"),
            hasPin = o.b("has_pin"),
            has2fa = o.b("has_2fa"),
            hourlyRate = if (o.present("hourly_rate") && o.s("hourly_rate").isNotBlank()) o.d("hourly_rate") else null,
            salaryMonth = o.d("salary_month"),
            salesPct = o.d("sales_pct"),
            salesBase = o.s("sales_base").ifBlank { "own" },
            role = o.s("role").ifBlank { "waiter" },
            isLegacyRole = o.b("is_legacy_role"),
        )
    }
}
