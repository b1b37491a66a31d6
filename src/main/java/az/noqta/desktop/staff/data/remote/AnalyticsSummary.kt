package az.noqta.desktop.staff.data.remote

// Analitika — müəssisə üzrə cəm + filial bölgüsü
data class AnalyticsSummary(
    val daily: List<DailyRow> = emptyList(),
    val branches: List<BranchRow> = emptyList(),
    val top_items: List<TopItem> = emptyList(),
    val employees: List<EmployeeRevenueRow> = emptyList(),
    val labor_cost: Double = 0.0,
    val payment_cash: Double = 0.0,
    val payment_card: Double = 0.0,
    val payment_unpaid: Double = 0.0,
    val payment_cert: Double = 0.0,
)
