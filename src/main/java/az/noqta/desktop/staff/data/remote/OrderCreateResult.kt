/*
 * Result of creating an order, holding only its id as a string.
 */
package az.noqta.desktop.staff.data.remote

data class OrderCreateResult(val id: String)
