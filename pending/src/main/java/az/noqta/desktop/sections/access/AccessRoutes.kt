package az.noqta.desktop.sections.access

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.Ctx

/**
 * Route key to screen. Every route except login opens EmployeesRoute, and the branch and nav
 * arguments pick which section is shown.
 */
val accessRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "staff" to { EmployeesRoute(StaffBranch.HR, StaffNav.Employee, it) },
    "staffmeals" to { EmployeesRoute(StaffBranch.HR, StaffNav.StaffMeals, it) },
    "roles" to { EmployeesRoute(StaffBranch.Roles, StaffNav.Roles, it) },
    "auditlog" to { EmployeesRoute(StaffBranch.AuditLog, StaffNav.AuditLog, it) },
    "branches" to { EmployeesRoute(StaffBranch.Branches, StaffNav.Branches, it) },
    "login" to { AuthRoute(it) },
)
