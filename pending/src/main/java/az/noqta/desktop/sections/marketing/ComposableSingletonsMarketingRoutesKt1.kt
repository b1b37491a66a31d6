/*
 * Shows AccountsScreen for one marketing route: invoke records source information on the composer,
 * opens a trace section only while tracing runs, calls the screen with the given Ctx and then
 * closes the section under the same check, so start and end stay paired.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import az.noqta.desktop.sections.Ctx

internal object ComposableSingletonsMarketingRoutesKt1 : Function3<Ctx, Composer, Int, Unit> {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  public override fun invoke(ctx: Ctx, `$composer`: Composer, it: Int) {
    sourceInformation(`$composer`, "C11@487L19:MarketingRoutes.kt#nrbvoi")
    if (isTraceInProgress()) {
      // -1062490845 is the key this object is registered under in
      // ComposableSingletons$MarketingRoutesKt.
      traceEventStart(-1062490845, it, -1,
          "az.noqta.desktop.sections.marketing.ComposableSingletons\$MarketingRoutesKt.lambda\$-1062490845.<anonymous> (MarketingRoutes.kt:11)")
    }
    // Only the ctx change bits are forwarded.
    AccountsScreen(ctx, `$composer`, 0xe and it)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
