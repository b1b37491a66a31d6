/*
 * Describes one navigation entry by id, label and icon; equality compares all three.
 */
package az.noqta.desktop.ui.shell

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(val id: String, val label: String, val icon: ImageVector)
