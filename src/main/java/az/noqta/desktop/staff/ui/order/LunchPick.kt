package az.noqta.desktop.staff.ui.order

/** Nahar seçimi (nahar id + seçimlər + say). */
data class LunchPick(
    val lunchId: Int,
    val choices: List<Int>,
    val title: String,
    val price: Double,
    val components: List<Pair<Int, String>>,
    val qty: Int,
    val combo: Boolean = false,
    val banquet: Boolean = false,
    val bqItems: List<Pair<Int, Int>> = emptyList(),
    val course: Int? = null,
)
