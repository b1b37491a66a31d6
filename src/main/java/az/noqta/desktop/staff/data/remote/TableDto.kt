/*
 * Describes one table: only id and name must be given, while seats, zone, x, y, w, h and shape
 * default to null.
 */
package az.noqta.desktop.staff.data.remote

data class TableDto(
    val id: String,
    val name: String,
    val seats: Int? = null,
    val zone: String? = null,
    val x: Int? = null,
    val y: Int? = null,
    val w: Int? = null,
    val h: Int? = null,
    val shape: String? = null,
)
