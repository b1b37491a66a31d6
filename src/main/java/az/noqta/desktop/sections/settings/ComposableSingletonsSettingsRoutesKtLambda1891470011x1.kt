package az.noqta.desktop.sections.settings

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx

/**
 * Stateless route body for terminals; the context passes through unchanged.
 */
internal object ComposableSingletonsSettingsRoutesKtLambda1891470011x1 : @Composable (Ctx) -> Unit {
    @Composable
    override fun invoke(it: Ctx) {
        TerminalsScreen(it)
    }
}
