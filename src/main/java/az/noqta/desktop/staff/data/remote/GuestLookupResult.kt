/*
 * Text fields default to empty, while visit_count, stamps and points have no default and must
 * always be given.
 */
package az.noqta.desktop.staff.data.remote

data class GuestLookupResult(
    val phone: String = "",
    val serial: String = "",
    val name: String = "",
    val visit_count: Int,
    val stamps: Int,
    val points: Double
)
