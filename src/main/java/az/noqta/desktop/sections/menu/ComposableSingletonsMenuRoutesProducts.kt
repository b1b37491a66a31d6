/*
 * Draws MenuProductsScreen for the given context. It first records source information on the
 * current composer, then delegates the rendering to the screen. When tracing is in progress it
 * emits start and end events under key 812431495, the key MenuRoutes uses for the products route.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import az.noqta.desktop.sections.Ctx

internal object ComposableSingletonsMenuRoutesProducts : ComposableBridge1(), @Composable (Ctx) -> Unit {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  override fun invoke(ctx: Ctx) {
    // The composer is read only so the source information below can be attached to it.
    val composer = currentComposer
    // The lambda's own change bits are not passed here; none are known.
    val changed = 0
    sourceInformation(composer, "C6@222L23:MenuRoutes.kt#rv1h9j")
    if (isTraceInProgress()) {
      traceEventStart(812431495, changed, -1, "az.noqta.desktop.sections.menu.ComposableSingletons\$MenuRoutesKt.lambda\$812431495.<anonymous> (MenuRoutes.kt:6)")
    }
    MenuProductsScreen(ctx)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
