/*
 * Holds a labelled, icon-marked group of navigation entries; items keep their list order.
 */
package az.noqta.desktop.ui.shell

import androidx.compose.ui.graphics.vector.ImageVector

data class NavGroup(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val items: List<NavItem>,
)
