package az.noqta.desktop.sections.access

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Column spec; weight is the default sizing, with width optional.
 */
data class AccCol(
    val title: String,
    val weight: Float = 1f,
    val width: Dp? = null,
    val end: Boolean = false,
    val sort: String? = null,
    val gap: Dp = 0.dp,
    /** Other names some tables use: [key] for [sort], [num] for [end], [shrink] for [width]. */
    val key: String? = null,
    val num: Boolean = false,
    val shrink: Dp? = null,
)
