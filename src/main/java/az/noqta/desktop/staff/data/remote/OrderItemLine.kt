/*
 * Holds one order line: its price, quantity, notes, discount values, kitchen flags and an optional
 * nested list of OrderLineComponent entries.
 */
package az.noqta.desktop.staff.data.remote

/**
 * Every property has a default, so a line can be built with no arguments; nullable properties stay
 * null when not set, which keeps them apart from zero or false.
 */
data class OrderItemLine(
    val id: Int = 0,
    val title: String = "",
    val price: Double = 0.0,
    val qty: Int = 0,
    val note: String? = null,
    val done: Boolean = false,
    val returned: Int = 0,
    val stock_warning: Boolean = false,
    val is_kitchen: Boolean = false,
    val disc_kind: String? = null,
    val disc_value: Double? = null,
    val disc_amount: Double? = null,
    val net: Double? = null,
    val orig_price: Double? = null,
    val course: Int? = null,
    val held: Boolean? = null,
    val type: String? = null,
    val seat: Int? = null,
    val dept: String? = null,
    val nokitchen: Boolean? = null,
    val components: List<OrderLineComponent>? = null,
    val banquet: Int? = null,
)
