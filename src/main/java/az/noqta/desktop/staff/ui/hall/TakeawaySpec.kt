/*
 * Holds a takeaway order's type, contact details and address; zone defaults to empty and client to
 * null.
 */
package az.noqta.desktop.staff.ui.hall

import az.noqta.desktop.shop.ShopClient

data class TakeawaySpec(
    val type: String,
    val name: String,
    val phone: String,
    val address: String,
    val zone: String = "",
    val client: ShopClient? = null,
)
