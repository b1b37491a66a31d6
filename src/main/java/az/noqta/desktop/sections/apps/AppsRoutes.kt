package az.noqta.desktop.sections.apps

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.sections.settings.AiWaiterScreen
import az.noqta.desktop.sections.settings.SubdomainScreen
import az.noqta.desktop.staff.StaffScreens

/** Apps gövdələri. */
val appsRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "subdomain" to { SubdomainScreen(it) },
    "ai-waiter" to { c -> AiWaiterScreen(c) },
    "assistant" to { c -> StaffScreens.Assistant(c) },
)
