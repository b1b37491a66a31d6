/*
 * Exposes one shared object, callable as a composable that takes a Ctx, which hands that Ctx
 * straight to FoodcostScreen and does nothing else.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget

import az.noqta.desktop.sections.Ctx

internal object ComposableSingletonsStatsRoutesKtClosure : ComposableBridge1(), @Composable (Ctx) -> Unit {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  override fun invoke(ctx: Ctx) { FoodcostScreen(ctx) }
}
