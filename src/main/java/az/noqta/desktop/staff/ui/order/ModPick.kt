package az.noqta.desktop.staff.ui.order

/**
 * One picked menu line with its modifiers; grams and size default to zero when unused.
 */
data class ModPick(
    val menuId: String,
    val mods: List<String>,
    val suffix: String,
    val price: Double,
    val qty: Int,
    val grams: Int = 0,
    val size: Int = 0,
    val note: String = "",
    // Sətrin öz kursu və ya null.
    val course: Int? = null,
)
