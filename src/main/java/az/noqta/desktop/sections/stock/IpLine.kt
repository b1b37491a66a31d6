package az.noqta.desktop.sections.stock

/** One product line read from an invoice. */
data class IpLine(
    val line: Int,
    val name: String,
    val qty: Double?,
    val price: Double?,
    val sum: Double?,
    val unit: String,
    val vat: String,
    val ingredientId: Int,
    val factor: Double,
    val via: String,
    val new: IpNew?,
    val check: String,
)
