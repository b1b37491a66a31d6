package az.noqta.desktop.sections.stats

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Without width, the column flexes by weight and never drops below minW.
 */
data class SCol(
    val title: String,
    val width: Dp? = null,
    val end: Boolean = false,
    val sortable: Boolean = true,
    val minW: Dp = 90.dp,
    val weight: Float = 1f,
)
