/*
 * Holds one guest record. Only id lacks a default, so absent fields become null, zero or an empty
 * segment list.
 */
package az.noqta.desktop.staff.data.remote

data class GuestDto(
    val id: String,
    val phone: String? = null,
    val name: String? = null,
    val visit_count: Int = 0,
    val total_spent: Double = 0.0,
    val stamps: Int = 0,
    val points: Double = 0.0,
    val last_visit: String? = null,
    val birthday: String? = null,
    val segments: List<String> = emptyList()
)
