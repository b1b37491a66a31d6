package az.noqta.desktop.sections.stats

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Without width, the column flexes by weight and never drops below minW. The screens also name
 * the width [w], the weight [grow]/[flex]/[fill], the floor [minWidth]/[min] and an end-aligned
 * number column [numeric]/[num]/[right]; [export] = false leaves the column out of the CSV.
 */
data class SCol(
    val title: String,
    val width: Dp? = null,
    val end: Boolean = false,
    val sortable: Boolean = true,
    val minW: Dp = 90.dp,
    val weight: Float = 1f,
    val w: Dp? = null,
    val grow: Float? = null,
    val flex: Float? = null,
    val fill: Float? = null,
    val numeric: Boolean = false,
    val num: Boolean = false,
    val right: Boolean = false,
    val minWidth: Dp? = null,
    val min: Dp? = null,
    val export: Boolean = true,
    val shrink: Boolean = true,
) {
    val fixedWidth: Dp? get() = width ?: w
    val isEnd: Boolean get() = end || numeric || num || right
    val flexWeight: Float get() = grow ?: flex ?: fill ?: weight
    val minWidthDp: Dp get() = minWidth ?: min ?: minW
}
