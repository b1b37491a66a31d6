package az.noqta.desktop.sections.stock

/** One stock lot: quantity, optional expiry and lot number. */
data class SLot(
    val qty: Double,
    /** Expiry date, or null. */
    val expires: String?,
    val lotNo: String,
)
