package az.noqta.desktop.staff.printing

/**
 * A null orderId leaves the top line to the header alone.
 */
data class LabelInfo(
    val header: String,  // top line
    val orderId: String?, // shown as "#<id>"
)
