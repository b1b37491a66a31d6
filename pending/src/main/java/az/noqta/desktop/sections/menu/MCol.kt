package az.noqta.desktop.sections.menu

import androidx.compose.ui.unit.Dp

/** Table column: weight is proportional width; width — a fixed width. */
internal data class MCol(
    val title: String,
    val weight: Float = 1f,
    val width: Dp? = null,
    val end: Boolean = false,
)
