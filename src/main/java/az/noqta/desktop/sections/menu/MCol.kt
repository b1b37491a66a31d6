package az.noqta.desktop.sections.menu

import androidx.compose.ui.unit.Dp

/** Table column: weight is proportional width; width — a fixed width. */
internal data class MCol(
    val title: String,
    val weight: Float = 1f,
    val width: Dp? = null,
    val end: Boolean = false,
    // Other names callers give: min for the weight, size/fixed for the width, right/rightAlign for end.
    val min: Float? = null, val size: Dp? = null, val fixed: Dp? = null,
    val right: Boolean = false, val rightAlign: Boolean = false, val visible: Boolean = true, val hideFirst: Boolean = false,
) {
    constructor(title: String, weight: Float = 1f, right: Boolean) : this(title, weight, null, right)
}
