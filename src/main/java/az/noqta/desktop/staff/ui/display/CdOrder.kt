/*
 * An order on the customer display; discount and service default to zero, and total must be given.
 */
package az.noqta.desktop.staff.ui.display

data class CdOrder(
    val title: String,
    val lines: List<CdLine>,
    val discount: Double = 0.0,
    val serviceLabel: String? = null,
    val service: Double = 0.0,
    val total: Double,
)
