/*
 * Shows MailingsScreen for one marketing route, forwarding the Ctx and part of the incoming Int;
 * trace start and end are each emitted only while tracing runs.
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

internal object ComposableSingletonsMarketingRoutesKt2 : Function3<Ctx, Composer, Int, Unit> {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  public override fun invoke(ctx: Ctx, `$composer`: Composer, it: Int) {
    sourceInformation(`$composer`, "C12@537L19:MarketingRoutes.kt#nrbvoi")
    if (isTraceInProgress()) {
      traceEventStart(-1581783132, it, -1,
          "az.noqta.desktop.sections.marketing.ComposableSingletons\$MarketingRoutesKt.lambda\$-1581783132.<anonymous> (MarketingRoutes.kt:12)")
    }
    // 0xe keeps only bits 1 to 3 of it; for example it = 0b10110 reaches MailingsScreen as
    // 0b00110.
    MailingsScreen(ctx, `$composer`, 0xe and it)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
