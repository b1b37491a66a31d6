/*
 * Summarizes sales over an optional from/to range, with branch rows, top items, payment splits,
 * guest counts and optional loyalty figures.
 */
package az.noqta.desktop.staff.data.remote

/**
 * The first six fields have no defaults, so every construction must supply them.
 */
data class OverviewSummary(
    val revenue: Double,
    val cost: Double,
    val profit: Double,
    val labor_cost: Double,
    val orders: Int,
    val avg_check: Double,
    val branches: List<BranchRow> = emptyList(),
    val top_items: List<TopItem> = emptyList(),
    val new_guests: Int = 0,
    val visits: Int = 0,
    val payment_cash: Double = 0.0,
    val payment_card: Double = 0.0,
    val payment_unpaid: Double = 0.0,
    val payment_cert: Double = 0.0,
    val from: String? = null,
    val to: String? = null,
    val items_all: List<SoldItem>? = null,
    val loyalty: OverviewLoyalty? = null,
)
