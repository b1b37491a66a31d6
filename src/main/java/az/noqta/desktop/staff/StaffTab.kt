/*
 * Lists the staff navigation tabs, each pairing a string key with a Material outlined icon.
 */
package az.noqta.desktop.staff

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.DeliveryDining
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.SoupKitchen
import androidx.compose.material.icons.outlined.TableRestaurant
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and its place in entries, so reordering the entries
 * changes both. Keys are plain strings and nothing here checks that they are unique.
 */
enum class StaffTab(val key: String, val icon: ImageVector) {
    HALL("tab_hall", Icons.Outlined.TableRestaurant),
    DELIVERIES("tab_deliveries", Icons.Outlined.DeliveryDining),
    KITCHEN("tab_kitchen", Icons.Outlined.SoupKitchen),
    SUMMARY("desk_term_summary", Icons.Outlined.Dashboard),
    LOYALTY("desk_lo_nav", Icons.Outlined.QrCodeScanner),
    CASH("desk_staff_tab_cash", Icons.Outlined.Payments),
    TECH("desk_staff_tab_tech", Icons.Outlined.Build),
    ASSISTANT("desk_staff_tab_assistant", Icons.Outlined.AutoAwesome),
    PROFILE("tab_profile", Icons.Outlined.Person)
}
