/*
 * Exposes one shared object, callable as a UI composable taking a Ctx, which hands that Ctx
 * straight to OrdersAllScreen and does nothing beyond that.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget

import az.noqta.desktop.sections.Ctx

internal object ComposableSingletonsStatsRoutesKtLambda1953535353x1 : ComposableBridge1(), @Composable (Ctx) -> Unit {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  override fun invoke(ctx: Ctx) { OrdersAllScreen(ctx) }
}
