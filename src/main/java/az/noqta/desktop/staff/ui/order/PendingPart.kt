package az.noqta.desktop.staff.ui.order

// One payment part. [code] is optional and defaults to null.
data class PendingPart(
    val method: String,
    val amount: Double,
    val given: Double?,
    val tip: Double,
    val code: String? = null
)
