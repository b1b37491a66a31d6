package az.noqta.desktop.sections.settings

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.Ctx

/**
 * Settings route key → the composer that renders it.
 */
val settingsRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "plan" to { c -> PlanScreen(c) },
    "venue" to ComposableSingletonsSettingsRoutesKtLambda1925471970x1,
    "hallmap" to ComposableSingletonsSettingsRoutesKtClosure5,
    "region" to ComposableSingletonsSettingsRoutesKtClosure3,
    "twofa" to ComposableSingletonsSettingsRoutesKtLambda55627164x1,
    "syncjournal" to ComposableSingletonsSettingsRoutesKtClosure6,
    "owneralerts" to ComposableSingletonsSettingsRoutesKtLambda678908766x1,
    "terminals" to ComposableSingletonsSettingsRoutesKtLambda1891470011x1,
    "ordertypes" to ComposableSingletonsSettingsRoutesKtLambda1302190368x1,
    "receipts" to ComposableSingletonsSettingsRoutesKtClosure,
    "monitoring" to ComposableSingletonsSettingsRoutesKtClosure4,
    "tech" to ComposableSingletonsSettingsRoutesKtClosure2,
)
