package az.noqta.desktop.sections.finance

import androidx.compose.ui.unit.Dp

/**
 * Table column; width fixes its size, otherwise weight shares space.
 */
data class FinCol(val title: String, val width: Dp? = null, val end: Boolean = false, val weight: Float = 1f) {
    /** The payroll grid's name for an end-aligned column. */
    constructor(title: String, width: Dp?, right: Boolean) : this(title, width, end = right)
}
