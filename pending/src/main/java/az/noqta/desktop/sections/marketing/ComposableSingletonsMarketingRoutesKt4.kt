/*
 * Shows PromoCodesScreen for one marketing route, passing the Ctx through unchanged and masking
 * the Int before it reaches the screen; tracing calls wrap the screen only when isTraceInProgress
 * is true.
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

internal object ComposableSingletonsMarketingRoutesKt4 : Function3<Ctx, Composer, Int, Unit> {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  public override fun invoke(ctx: Ctx, `$composer`: Composer, it: Int) {
    sourceInformation(`$composer`, "C9@383L21:MarketingRoutes.kt#nrbvoi")
    if (isTraceInProgress()) {
      traceEventStart(-23906271, it, -1,
          "az.noqta.desktop.sections.marketing.ComposableSingletons\$MarketingRoutesKt.lambda\$-23906271.<anonymous> (MarketingRoutes.kt:9)")
    }
    // With it = 0xff the screen receives 0xe, since every bit outside 1 to 3 is dropped.
    PromoCodesScreen(ctx, `$composer`, 0xe and it)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
