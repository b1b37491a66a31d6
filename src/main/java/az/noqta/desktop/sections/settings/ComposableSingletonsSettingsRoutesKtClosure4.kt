package az.noqta.desktop.sections.settings

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx

/**
 * Stateless route body for monitoring; the context passes through unchanged to the screen.
 */
internal object ComposableSingletonsSettingsRoutesKtClosure4 : @Composable (Ctx) -> Unit {
    @Composable
    override fun invoke(it: Ctx) {
        MonitoringScreen(it)
    }
}
