package az.noqta.desktop.sections.access

import androidx.compose.ui.graphics.vector.ImageVector

/** One actionable row: title, icon, optional danger styling and a divider. */
data class AccAction(
    val title: String, val icon: ImageVector, val danger: Boolean = false, val divider: Boolean = false,
    val onClick: () -> Unit,
)
