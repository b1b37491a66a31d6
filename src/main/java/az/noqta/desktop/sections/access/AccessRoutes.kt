package az.noqta.desktop.sections.access

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.Ctx

/**
 * Route key to screen: employees, staff meals, roles, the audit log, branches and the venue login.
 */
val accessRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "staff" to { StaffScreen(it) },
    "staffmeals" to { StaffMealsScreen(it) },
    "roles" to { RolesScreen(it) },
    "auditlog" to { AuditScreen(it) },
    "branches" to { BranchesScreen(it) },
    "login" to { VenueLoginScreen(it) },
)
