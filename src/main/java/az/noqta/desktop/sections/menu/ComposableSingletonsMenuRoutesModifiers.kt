/*
 * Draws MenuModifiersScreen for the given context, delegating all rendering to it. Before the call
 * it records source information on the current composer. When tracing is running, it wraps the
 * call in a start/end event pair under key -1616030876, which matches the key MenuRoutes uses for
 * this route.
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

/**
 * As a stateless object, one instance serves every call to the modifiers route.
 */
internal object ComposableSingletonsMenuRoutesModifiers : ComposableBridge1(), @Composable (Ctx) -> Unit {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  override fun invoke(ctx: Ctx) {
    val composer = currentComposer
    // The lambda's own change bits are not passed here; none are known.
    val changed = 0
    sourceInformation(composer, "C9@393L24:MenuRoutes.kt#rv1h9j")
    if (isTraceInProgress()) {
      traceEventStart(-1616030876, changed, -1, "az.noqta.desktop.sections.menu.ComposableSingletons\$MenuRoutesKt.lambda\$-1616030876.<anonymous> (MenuRoutes.kt:9)")
    }
    MenuModifiersScreen(ctx)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
