/*
 * Groups loyalty figures: card totals, stamp and reward counts, a reward item's title and price,
 * and amount spent.
 */
package az.noqta.desktop.staff.data.remote

data class OverviewLoyalty(
    val cards_total: Int = 0,
    val cards_new: Int = 0,
    val has_stamps: Boolean = false,
    val stamps: Int = 0,
    val rewards_earned: Int = 0,
    val rewards_redeemed: Int = 0,
    val reward_title: String? = null,
    val item_title: Map<String, String>? = null,
    val item_price: Double = 0.0,
    val price_kind: String? = null,
    val spent: Double = 0.0,
)
