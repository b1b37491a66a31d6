/*
 * A singleton that is both a ComposableBridge1 and a composable function of Ctx; invoking it
 * renders MonitoringScreen with that context.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx

internal object ComposableSingletonsSettingsRoutesKtClosure4 : ComposableBridge1(), @Composable (Ctx) -> Unit {
    @Composable
    override fun invoke(it: Ctx) {
        MonitoringScreen(it)
    }
}
