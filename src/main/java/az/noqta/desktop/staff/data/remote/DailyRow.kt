package az.noqta.desktop.staff.data.remote

// ── reports ───────────────────────────────────────────────────────────────
data class DailyRow(val date: String?, val revenue: Double, val orders: Int, val profit: Double, val labor_cost: Double)
