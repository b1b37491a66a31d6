package az.noqta.desktop.sections.stock

/**
 * Bir maddə üçün köhnə/yeni maya dəyəri.
 */
data class SCostChange(
    val name: String,
    val unit: String,
    val old: Double,
    val new: Double,
)
