/*
 * A visit record whose text defaults to null, numbers to zero and the stamp flag to false.
 */
package az.noqta.desktop.staff.data.remote

data class GuestVisitDto(
    val created: String? = null,
    val branch_title: String? = null,
    val amount: Double = 0.0,
    val stamp_added: Boolean = false,
    val points_added: Double = 0.0,
)
