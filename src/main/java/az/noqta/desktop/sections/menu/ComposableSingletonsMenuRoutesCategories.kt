/*
 * Draws MenuCategoriesScreen for the given context. It takes the current composer, records source
 * information against it, and brackets the screen call with trace events under key 2944038
 * whenever tracing is running. That key is the same one the MenuRoutes wrapper for categories
 * uses.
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

internal object ComposableSingletonsMenuRoutesCategories : ComposableBridge1(), @Composable (Ctx) -> Unit {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  override fun invoke(ctx: Ctx) {
    val composer = currentComposer
    // The lambda's own change bits are not passed here; none are known.
    val changed = 0
    sourceInformation(composer, "C7@278L25:MenuRoutes.kt#rv1h9j")
    if (isTraceInProgress()) {
      traceEventStart(2944038, changed, -1, "az.noqta.desktop.sections.menu.ComposableSingletons\$MenuRoutesKt.lambda\$2944038.<anonymous> (MenuRoutes.kt:7)")
    }
    // The whole screen is drawn by this one call; this object adds no layout or state of its own.
    MenuCategoriesScreen(ctx)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
