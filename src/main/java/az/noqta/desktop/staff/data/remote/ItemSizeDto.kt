package az.noqta.desktop.staff.data.remote

/**
 * Size variant of a menu item.
 */
data class ItemSizeDto(
    val k: Int,
    val name_az: String? = null,
    val name_en: String? = null,
    val name_ru: String? = null,
    val price: Double = 0.0,
    val full: Int = 0,
    val half: Int = 0,
)
