package az.noqta.desktop.sections.menu

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx

/** Maps each route name to the menu screen that does its job. */
val menuRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "menu" to { ctx -> ComposableSingletonsMenuRoutesProducts(ctx) },
    "categories" to { ctx -> ComposableSingletonsMenuRoutesCategories(ctx) },
    "warehouse" to { ctx -> ComposableSingletonsMenuRoutesIngredients(ctx) },
    "modifiers" to { ctx -> ComposableSingletonsMenuRoutesModifiers(ctx) },
    "combo" to { ctx -> ComposableSingletonsMenuRoutesCombo(ctx) },
    "bizlunch" to { ctx -> ComposableSingletonsMenuRoutesBizLunch(ctx) },
)
