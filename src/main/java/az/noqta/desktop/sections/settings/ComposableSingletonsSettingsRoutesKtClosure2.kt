/*
 * A singleton combining ComposableBridge1 with a composable function of Ctx; each invocation
 * passes the received context straight to StaffScreens.Tech for rendering.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.staff.StaffScreens

internal object ComposableSingletonsSettingsRoutesKtClosure2 : ComposableBridge1(), @Composable (Ctx) -> Unit {
    @Composable
    override fun invoke(ctx: Ctx) {
        StaffScreens.Tech(ctx)
    }
}
