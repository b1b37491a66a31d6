package az.noqta.desktop.sections.menu

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx

/**
 * Maps each route name to the menu screen and its mode. Only "menu" shows the tabs; the others
 * open one mode with tabs hidden.
 */
val menuRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "menu" to { ctx -> MenuRoute(ctx, MenuMode.CATEGORIES, showTabs = true) },
    "categories" to { ctx -> MenuRoute(ctx, MenuMode.CATEGORIES, showTabs = false) },
    "warehouse" to { ctx -> MenuRoute(ctx, MenuMode.WAREHOUSE, showTabs = false) },
    "modifiers" to { ctx -> MenuRoute(ctx, MenuMode.MODIFIERS, showTabs = false) },
    "combo" to { ctx -> MenuRoute(ctx, MenuMode.COMBO, showTabs = false) },
    "bizlunch" to { ctx -> MenuRoute(ctx, MenuMode.BIZLUNCH, showTabs = false) },
)
