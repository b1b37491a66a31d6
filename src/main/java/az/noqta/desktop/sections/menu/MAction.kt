package az.noqta.desktop.sections.menu

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Row action button with an optional icon; [danger] and [locked] are
 * flags for how it is shown and handled.
 */
internal data class MAction(
    val title: String,
    val icon: ImageVector? = null,
    val danger: Boolean = false,
    val locked: Boolean = false,
    val onClick: () -> Unit,
) {
    /** The same with the red flag named [destructive]. */
    constructor(title: String, icon: ImageVector?, destructive: Boolean, onClick: () -> Unit) : this(title, icon, destructive, false, onClick)
}
