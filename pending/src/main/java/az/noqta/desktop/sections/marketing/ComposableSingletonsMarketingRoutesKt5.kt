/*
 * Shows GiftCardsScreen for one marketing route: invoke records source information, calls the
 * screen with the Ctx and the masked Int, and brackets that call with trace start and end only
 * while tracing runs.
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

internal object ComposableSingletonsMarketingRoutesKt5 : Function3<Ctx, Composer, Int, Unit> {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  public override fun invoke(ctx: Ctx, `$composer`: Composer, it: Int) {
    sourceInformation(`$composer`, "C10@436L20:MarketingRoutes.kt#nrbvoi")
    if (isTraceInProgress()) {
      // -543198558 matches the key of this object in ComposableSingletons$MarketingRoutesKt; the
      // tracing check is made separately before the start and before the end call.
      traceEventStart(-543198558, it, -1,
          "az.noqta.desktop.sections.marketing.ComposableSingletons\$MarketingRoutesKt.lambda\$-543198558.<anonymous> (MarketingRoutes.kt:10)")
    }
    GiftCardsScreen(ctx, `$composer`, 0xe and it)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
