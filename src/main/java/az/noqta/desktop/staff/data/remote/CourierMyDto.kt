/*
 * Pairs a list of OrderDto with cash_on_me, defaulting to an empty list and zero.
 */
package az.noqta.desktop.staff.data.remote

data class CourierMyDto(val orders: List<OrderDto> = emptyList(), val cash_on_me: Double = 0.0)
