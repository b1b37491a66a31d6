/*
 * An inclusive date range with six named presets counted back from DDate.today(), each with a
 * translation key passed to tr for its label. Both ends are counted, so a one-day range has from
 * equal to to.
 */
package az.noqta.desktop.ui.kit

import az.noqta.desktop.core.tr
import java.time.LocalDate

// ── Period ──────────────────────────────────────────────────────────────────────

internal data class DPeriod(val from: LocalDate, val to: LocalDate) {
    enum class Preset { Today, Yesterday, Week, Month, ThisMonth, LastMonth }

    val fromString: String get() = DDate.ymd(from)
    val toString:   String get() = DDate.ymd(to)
    /**
     * Both ends count: from equal to to gives 1, and the 1st to the 31st of a month gives 31.
     */
    val days:       Int    get() = (to.toEpochDay() - from.toEpochDay()).toInt() + 1

    companion object {
        fun preset(p: Preset): DPeriod {
            val t = DDate.today()
            return when (p) {
                Preset.Today     -> DPeriod(t, t)
                Preset.Yesterday -> { val y = t.minusDays(1); DPeriod(y, y) }
                Preset.Week      -> DPeriod(t.minusDays(6), t)
                Preset.Month     -> DPeriod(t.minusDays(29), t)
                Preset.ThisMonth -> DPeriod(t.withDayOfMonth(1), t)
                // Runs from the first day of the previous month to the day before this month's
                // first, so month lengths need no handling; on 15 March this gives 1 February to
                // 28 or 29 February.
                Preset.LastMonth -> DPeriod(
                    t.withDayOfMonth(1).minusMonths(1),
                    t.withDayOfMonth(1).minusDays(1),
                )
            }
        }
        fun label(p: Preset): String = tr(
            when (p) {
                Preset.Today     -> "mac_period_today"
                Preset.Yesterday -> "mac_period_yesterday"
                Preset.Week      -> "mac_period_7d"
                Preset.Month     -> "mac_period_30d"
                Preset.ThisMonth -> "mac_period_this_month"
                Preset.LastMonth -> "mac_period_last_month"
            }
        )
    }
}
